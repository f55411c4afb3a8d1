package me.selsarel.lands.integration.manager.worldedit;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

/**
 * A WorldEdit plug-in (WorldEdit itself or one built on its API), used to make chunks again as the
 * world generated them.
 */
public abstract class WorldEdit {

    /**
     * The name of the plug-in, for the log.
     */
    @NotNull
    public abstract String getName();

    /**
     * Regenerates the chunk at chunk coordinates x and z, over the whole height of the world.
     */
    public void regenerate(@NotNull World world, int chunkX, int chunkZ) {
        com.sk89q.worldedit.world.World editWorld = BukkitAdapter.adapt(world);
        CuboidRegion region = new CuboidRegion(
                BlockVector3.at(chunkX << 4, world.getMinHeight(), chunkZ << 4),
                BlockVector3.at((chunkX << 4) + 15, world.getMaxHeight() - 1, (chunkZ << 4) + 15));

        try (EditSession session = com.sk89q.worldedit.WorldEdit.getInstance().newEditSession(editWorld)) {
            if (!editWorld.regenerate(region, session)) {
                throw new IllegalStateException(getName() + " could not regenerate chunk " + chunkX + ", " + chunkZ + " in " + world.getName());
            }
        }
    }
}
