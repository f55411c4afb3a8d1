package me.selsarel.lands.internal.util;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Whether a player can stand at a block of a loaded chunk: the block and the one above are free
 * and the one below carries them. Blocks are given by world coordinates; only blocks of the chunk
 * are looked at.
 */
public final class LocationSafety {

    // How far up and down a safe block is looked for.
    private static final int SEARCH_HEIGHT = 16;

    private LocationSafety() {
    }

    @NotNull
    public static Block getBlock(@NotNull Chunk chunk, int x, int y, int z) {
        return chunk.getBlock(x & 15, y, z & 15);
    }

    /**
     * The height to stand at: above the highest block that carries a player, not below
     * {@code minY}.
     *
     * @throws IllegalArgumentException when the column has no such block
     */
    public static int getHighestY(@NotNull Chunk chunk, int x, int minY, int z, boolean avoidLiquids) {
        World world = chunk.getWorld();
        // The ground may lie just below minY; the height to stand at (one above it) may not.
        int bottom = Math.max(minY - 1, world.getMinHeight());

        for (int y = world.getMaxHeight() - 2; y >= bottom; y--) {
            Block ground = getBlock(chunk, x, y, z);

            if (carries(ground, avoidLiquids)) {
                return y + 1;
            }
        }

        throw new IllegalArgumentException("No block to stand on at " + x + ", " + z + " above " + minY);
    }

    /**
     * Whether a player can stand with their feet in the block.
     */
    public static boolean isSafe(@NotNull Chunk chunk, @NotNull Block feet, boolean avoidLiquids) {
        World world = chunk.getWorld();

        if (feet.getY() <= world.getMinHeight() || feet.getY() >= world.getMaxHeight() - 1) {
            return false;
        }

        return isFree(feet, avoidLiquids) && isFree(feet.getRelative(BlockFace.UP), avoidLiquids) && carries(feet.getRelative(BlockFace.DOWN), avoidLiquids);
    }

    /**
     * A safe block near the given one: first in its column (up and down), then, when
     * {@code searchColumn} is false or nothing was found, at the same height next to it within the
     * chunk. Null when there is none.
     */
    @Nullable
    public static Block findSafeBlock(@NotNull Chunk chunk, @NotNull Block start, boolean searchColumn, boolean avoidLiquids) {
        for (int dy = 1; dy <= SEARCH_HEIGHT; dy++) {
            for (int sign : new int[]{1, -1}) {
                Block block = getBlock(chunk, start.getX(), start.getY() + sign * dy, start.getZ());

                if (isSafe(chunk, block, avoidLiquids)) {
                    return block;
                }
            }
        }

        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                Block block = chunk.getBlock(dx, start.getY(), dz);

                if (isSafe(chunk, block, avoidLiquids)) {
                    return block;
                }
            }
        }

        return null;
    }

    private static boolean isFree(Block block, boolean avoidLiquids) {
        Material type = block.getType();
        return !type.isSolid() && !isHarmful(type) && !(avoidLiquids && block.isLiquid());
    }

    private static boolean carries(Block block, boolean avoidLiquids) {
        Material type = block.getType();

        if (block.isLiquid()) {
            return !avoidLiquids && type != Material.LAVA;
        }

        return type.isSolid() && !isHarmful(type);
    }

    private static boolean isHarmful(Material type) {
        String name = type.name();
        return type == Material.LAVA || name.equals("FIRE") || name.equals("SOUL_FIRE") || name.equals("MAGMA_BLOCK") || name.equals("CACTUS")
                || name.equals("CAMPFIRE") || name.equals("SOUL_CAMPFIRE") || name.equals("SWEET_BERRY_BUSH") || name.equals("POWDER_SNOW");
    }
}
