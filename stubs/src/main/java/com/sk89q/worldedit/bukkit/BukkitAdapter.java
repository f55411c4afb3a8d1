// Stand-in for WorldEdit's API (com.sk89q.worldedit.bukkit.BukkitAdapter): turns a server world into
// the world WorldEdit works on. The stand-in server generates worlds empty, so regenerating a region
// makes all its blocks air again.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.world.World;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.jetbrains.annotations.NotNull;

public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    @NotNull
    public static World adapt(@NotNull org.bukkit.World world) {
        return new World() {
            @Override
            public @NotNull String getName() {
                return world.getName();
            }

            @Override
            public boolean regenerate(@NotNull CuboidRegion region, @NotNull EditSession session) {
                BlockVector3 min = region.getMinimumPoint();
                BlockVector3 max = region.getMaximumPoint();
                for (int x = min.getBlockX(); x <= max.getBlockX(); x++) {
                    for (int y = min.getBlockY(); y <= max.getBlockY(); y++) {
                        for (int z = min.getBlockZ(); z <= max.getBlockZ(); z++) {
                            Block block = world.getBlockAt(x, y, z);
                            if (block.getType() != Material.AIR) {
                                block.setType(Material.AIR);
                                session.countChange();
                            }
                        }
                    }
                }
                // This stub always answers true and sets the blocks straight on the Bukkit world,
                // while WorldEdit itself writes regenerated blocks through the session passed in.
                return true;
            }
        };
    }
}
