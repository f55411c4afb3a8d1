/*
 * Immutable pair of int x and z values that works as a hash key, with equality and hashing both
 * based on the two fields.
 */
package me.selsarel.lands.area;

public class ChunkKey {
    public final int x, z;

    public ChunkKey(int x, int z) {
        this.x = x;
        this.z = z;
    }

    @Override
    public int hashCode() {
        // Mixes both fields in turn; for example, x=1 and z=2 give (17*31+1)*31+2 = 16370.
        int hash = 17;
        hash = hash * 31 + x;
        hash = hash * 31 + z;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChunkKey)) {
            return false;
        }

        final ChunkKey key = (ChunkKey) obj;
        return key.x == x && key.z == z;
    }
}
