/*
 * Immutable pair of chunk X and Z coordinates used as a hash key. Equality compares both fields,
 * and the hash mixes them as 31*(31*17+x)+z, so (1,2) hashes to 16370.
 */
package me.selsarel.lands.land.cache;

public class ChunkKey {
    public final int chunkX;
    public final int chunkZ;

    public ChunkKey(int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + chunkX;
        result = 31 * result + chunkZ;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChunkKey)) {
            return false;
        }
        ChunkKey other = (ChunkKey) obj;
        return other.chunkX == chunkX && other.chunkZ == chunkZ;
    }
}
