/*
 * Checks that land claims stop at WorldGuard regions and that WorldEdit regenerates a single
 * chunk. setUp enables the WorldEdit manager in the config and adds a region named spawn. It also
 * registers a ClaimHook service in WorldGuard's name that checks boxes for overlap against every
 * region of the world. The claim tests build lands beside regions and check that a refused claim
 * names WorldGuard and leaves the land's size unchanged. All tests share the world's region
 * container, so a region added in one test stays for the rest.
 */
package me.selsarel.lands.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.common.hook.provider.ClaimHook;
import me.selsarel.lands.task.Configured;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Regions of WorldGuard (asked through the claim hook a region plug-in registers as a service)
 * keep land from being claimed over them; WorldEdit regenerates chunks.
 */
class RegionsTest extends Configured {

    private static World world;

    @BeforeAll
    static void setUp() throws Exception {
        startWith(Map.of("config.yml", "integration:\n  manager:\n    worldedit:\n      enabled: true\n"), "WorldGuard", "WorldEdit");
        world = server.getWorlds().get(0);
        // the WorldGuard side: a region over chunk 3, 0 and the hook that tells Lands of its regions
        ProtectedRegion spawn = new ProtectedCuboidRegion("spawn", BlockVector3.at(48, 0, 0), BlockVector3.at(63, 255, 15));
        WorldGuard.getInstance().getPlatform().getRegionContainer().get(world.getName()).addRegion(spawn);
        // Registered under the WorldGuard plug-in at normal priority; the hook's name is what the
        // refusal messages are checked for.
        server.getServicesManager().register(ClaimHook.class, new ClaimHook() {
            @Override
            public @NotNull String getName() {
                return "WorldGuard";
            }

            @Override
            public boolean canClaim(@NotNull Player player, @NotNull BlockPosition min, @NotNull BlockPosition max) {
                // Two boxes overlap when their ranges meet on both axes: region min x at most the
                // claim's max x and region max x at least its min x, and the same for z; height is
                // ignored. A claim of chunk 3, 0 (x 48 to 63) meets spawn, so canClaim is false.
                return WorldGuard.getInstance().getPlatform().getRegionContainer().get(min.world.getName()).getRegions().values().stream()
                        .noneMatch(region -> region.getMinimumPoint().getBlockX() <= max.x && region.getMaximumPoint().getBlockX() >= min.x
                                && region.getMinimumPoint().getBlockZ() <= max.z && region.getMaximumPoint().getBlockZ() >= min.z);
            }

            @Override
            public boolean hasRegion(@NotNull Location location) {
                // A one-block box at the location; canClaim never reads the player, so null is
                // passed.
                return !canClaim(null, new BlockPosition(location), new BlockPosition(location));
            }
        }, server.getPluginManager().getPlugin("WorldGuard"), ServicePriority.Normal);
    }

    @Test
    void claimingOverARegionIsRefused() {
        StandInPlayer owner = join("Claimer");
        // Block x 40 is in chunk 2, 0, the chunk just west of spawn.
        owner.move(2 * 16 + 8, 64, 8);
        say(owner, "/lands create Bordered");
        ClaimedLand land = plugin.getDatabase().getLandByName("Bordered");

        // Chunk 3, 0 is the chunk covered by spawn.
        owner.move(3 * 16 + 8, 64, 8);
        String sent = say(owner, "/lands claim");
        assertTrue(sent.contains("WorldGuard"), sent);
        assertEquals(1, land.getSize());

        // Chunk 1, 0 borders the land on the side away from the region, so the claim is allowed
        // and the size grows to 2.
        owner.move(1 * 16 + 8, 64, 8);
        say(owner, "/lands claim");
        assertEquals(2, land.getSize());
    }

    @Test
    void fillingOverARegionIsRefused() {
        StandInPlayer owner = join("Filler");
        owner.move(41 * 16 + 8, 64, 8);
        say(owner, "/lands create Ringed");
        ClaimedLand land = plugin.getDatabase().getLandByName("Ringed");
        // a ring of chunks 40 to 42, 0 to 2 around chunk 41, 1, with a region inside that chunk
        for (int[] chunk : new int[][]{{42, 0}, {42, 1}, {42, 2}, {41, 2}, {40, 2}, {40, 1}, {40, 0}}) {
            owner.move(chunk[0] * 16 + 8, 64, chunk[1] * 16 + 8);
            say(owner, "/lands claim");
        }
        assertEquals(8, land.getSize());
        WorldGuard.getInstance().getPlatform().getRegionContainer().get(world.getName())
                .addRegion(new ProtectedCuboidRegion("inner", BlockVector3.at(41 * 16 + 4, 0, 20), BlockVector3.at(41 * 16 + 8, 255, 24)));

        owner.move(41 * 16 + 8, 64, 16 + 8);
        // Fill would close the hole, but it touches the region, so it is refused and the size
        // stays 8.
        String sent = say(owner, "/lands claim fill");
        assertTrue(sent.contains("WorldGuard"), sent);
        assertEquals(8, land.getSize());
    }

    @Test
    void worldEditRegeneratesAChunk() {
        world.getBlockAt(20 * 16 + 3, 70, 3).setType(Material.STONE);
        world.getBlockAt(21 * 16 + 3, 70, 3).setType(Material.STONE);

        // Only chunk 20, 0 is regenerated: the stone there turns back to air, while the stone in
        // chunk 21, 0 stays.
        plugin.getIntegrations().regenerate(world, 20, 0);

        assertEquals(Material.AIR, world.getBlockAt(20 * 16 + 3, 70, 3).getType());
        assertEquals(Material.STONE, world.getBlockAt(21 * 16 + 3, 70, 3).getType());
    }
}
