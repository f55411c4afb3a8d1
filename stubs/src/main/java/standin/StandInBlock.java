// Stand-in server (for the Bukkit server API): a position of a stand-in world; reads and writes its chunk.
package standin;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.jetbrains.annotations.NotNull;

public final class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(@NotNull StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    private StandInChunk chunk() {
        return world.chunkAt(x >> 4, z >> 4);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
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
    public @NotNull Chunk getChunk() {
        return chunk();
    }

    @Override
    public @NotNull Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public @NotNull Material getType() {
        StandInBlockData data = chunk().getData(x, y, z);
        return data == null ? Material.AIR : data.getMaterial();
    }

    @Override
    public void setType(@NotNull Material type) {
        setType(type, true);
    }

    /** Physics are not simulated by the stand-in server. */
    @Override
    public void setType(@NotNull Material type, boolean applyPhysics) {
        if (getType() != type) {
            setBlockData(type.createBlockData(), applyPhysics);
        }
    }

    @Override
    public @NotNull BlockData getBlockData() {
        StandInBlockData data = chunk().getData(x, y, z);
        return data == null ? Material.AIR.createBlockData() : data.clone();
    }

    @Override
    public void setBlockData(@NotNull BlockData data) {
        setBlockData(data, true);
    }

    @Override
    public void setBlockData(@NotNull BlockData data, boolean applyPhysics) {
        if (y < world.getMinHeight() || y >= world.getMaxHeight()) {
            return;
        }
        chunk().setData(x, y, z, ((StandInBlockData) data).clone());
    }

    /** Extra data of this position (sign lines, head owner, container items). */
    @NotNull StandInChunk.TileData tile() {
        return chunk().tile(x, y, z);
    }

    @Override
    public @NotNull BlockState getState() {
        Material type = getType();
        if (Tag.SIGNS.isTagged(type)) {
            return new StandInBlockState.SignState(this);
        }
        // Only these types get their own state here; other tile blocks, such as wall heads, other
        // skulls, hoppers or furnaces, fall to the plain state, while Bukkit gives each of them
        // its own state type.
        switch (type) {
            case PLAYER_HEAD:
            case SKELETON_SKULL:
                return new StandInBlockState.SkullState(this);
            case DISPENSER:
                return new StandInBlockState.DispenserState(this);
            case CHEST:
            case TRAPPED_CHEST:
            case BARREL:
                return new StandInBlockState.ContainerState(this);
            default:
                return new StandInBlockState(this);
        }
    }

    @Override
    public @NotNull Block getRelative(@NotNull BlockFace face) {
        return getRelative(face, 1);
    }

    @Override
    public @NotNull Block getRelative(@NotNull BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    @Override
    public @NotNull Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    @Override
    public @NotNull Biome getBiome() {
        return world.getBiome(x, y, z);
    }

    @Override
    public boolean isEmpty() {
        return getType().isAir();
    }

    @Override
    public boolean isLiquid() {
        Material type = getType();
        return type == Material.WATER || type == Material.LAVA;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock && ((StandInBlock) o).world == world && ((StandInBlock) o).x == x && ((StandInBlock) o).y == y && ((StandInBlock) o).z == z;
    }

    @Override
    public int hashCode() {
        return ((world.hashCode() * 31 + x) * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + ", " + x + ", " + y + ", " + z + ", " + getType() + "}";
    }
}
