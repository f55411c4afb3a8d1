// Stand-in server (for the Bukkit server API): a 16x16 column of a stand-in world, holding the block data
// that is not air and the extra data (sign lines, head owner, container items) of its blocks.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.profile.PlayerProfile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x;
    private final int z;
    private final Map<Integer, StandInBlockData> blocks = new ConcurrentHashMap<>();
    private final Map<Integer, TileData> tiles = new ConcurrentHashMap<>();

    StandInChunk(@NotNull StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    /** Key of a block position; x and z may be world coordinates (only their low four bits count). */
    private static int key(int blockX, int y, int blockZ) {
        return (y + 4096) << 8 | (blockX & 15) << 4 | blockZ & 15;
    }

    /** The data at the position, or null for air. */
    @Nullable StandInBlockData getData(int blockX, int y, int blockZ) {
        return blocks.get(key(blockX, y, blockZ));
    }

    /** Sets the data (air or null clears the position); the extra data goes when the material changes. */
    void setData(int blockX, int y, int blockZ, @Nullable StandInBlockData data) {
        int key = key(blockX, y, blockZ);
        StandInBlockData old = data == null || data.getMaterial().isAir() ? blocks.remove(key) : blocks.put(key, data);
        if (old == null || data == null || old.getMaterial() != data.getMaterial()) {
            tiles.remove(key);
        }
    }

    /** The highest y holding a block at the column, or null when it is all air. */
    @Nullable Integer highestY(int blockX, int blockZ) {
        int column = (blockX & 15) << 4 | blockZ & 15;
        Integer highest = null;
        for (int key : blocks.keySet()) {
            if ((key & 0xFF) == column && (highest == null || (key >> 8) - 4096 > highest)) {
                highest = (key >> 8) - 4096;
            }
        }
        return highest;
    }

    /** The extra data of the position, made when missing. */
    @NotNull TileData tile(int blockX, int y, int blockZ) {
        return tiles.computeIfAbsent(key(blockX, y, blockZ), k -> new TileData());
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public @NotNull World getWorld() {
        return world;
    }

    @Override
    public @NotNull Block getBlock(int x, int y, int z) {
        return world.getBlockAt(this.x << 4 | x & 15, y, this.z << 4 | z & 15);
    }

    @Override
    public boolean isLoaded() {
        return world.isChunkLoaded(x, z);
    }

    @Override
    public Entity @NotNull [] getEntities() {
        return world.getEntities().stream()
                .filter(entity -> entity.getLocation().getBlockX() >> 4 == x && entity.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInChunk && ((StandInChunk) o).world == world && ((StandInChunk) o).x == x && ((StandInChunk) o).z == z;
    }

    @Override
    public int hashCode() {
        return world.hashCode() * 31 * 31 + x * 31 + z;
    }

    @Override
    public String toString() {
        return "Chunk{" + world.getName() + ", " + x + ", " + z + "}";
    }

    /** What a block keeps beside its data. */
    static final class TileData {
        final String[] lines = {"", "", "", ""};
        PlayerProfile owner;
        Inventory inventory;
        StandInPersistentDataContainer data = new StandInPersistentDataContainer();
    }
}
