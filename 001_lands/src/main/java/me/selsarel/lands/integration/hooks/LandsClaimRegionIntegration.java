/*
 * Asks every registered claim or interact integration whether a player may claim, interact or is
 * blocked at a place, and reports the first one that refuses. canClaimChunk turns chunk
 * coordinates into a block box and hands it to canClaim, which returns the refusing integration's
 * plugin name, or null when none refuses. canInteractAt and isProtectedAt return true as soon as
 * any integration answers yes. The constructor passes the plugin, the claiming and server kinds,
 * the name "lands-claim" and the global-regions config setting to the base class.
 */
package me.selsarel.lands.integration.hooks;

import me.selsarel.lands.Lands;
import me.selsarel.lands.core.LandsLog;
import me.selsarel.lands.core.region.RegionIntegration;
import me.selsarel.lands.core.region.type.ClaimRegionIntegration;
import me.selsarel.lands.core.region.type.InteractRegionIntegration;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.config.LandsConfig;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandsClaimRegionIntegration extends RegionIntegration {

    public LandsClaimRegionIntegration() {
        super(Lands.getPlugin(), true, new Kind[]{Kind.CLAIMING, Kind.SERVER}, "lands-claim", false, LandsConfig.getInstance().getBoolean("integration.manager.global-regions"));
    }

    @Override
    protected void onPluginDisable() {

    }

    @Override
    public void onPluginEnable(Plugin plugin) {

    }

    @Nullable
    public String canClaimChunk(Player player, @NotNull ClaimedWorld world, @Nullable ClaimedLand origin, int x, int z) {
        // Shifting left by 4 multiplies by 16, giving the chunk's lowest block coordinate. For
        // example, chunk 3 becomes block 48 and the box spans 48 to 63. Chunk -1 becomes -16 and
        // the box spans -16 to -1.
        int chunkX = x << 4;
        int chunkZ = z << 4;

        int minY;
        int maxY;
        // With no origin land, or no container for this world, the box takes the world's full
        // height.
        LandContainer container = origin != null ? origin.getContainer(world.world) : null;
        if (container == null) {
            minY = world.minY;
            maxY = world.maxY;
        } else {
            minY = container.getBottomY();
            maxY = container.getTopY();
        }

        return canClaim(player, new BlockPosition(world.world, chunkX, minY, chunkZ), new BlockPosition(world.world, chunkX + 15, maxY, chunkZ + 15));
    }

    @Nullable
    public String canClaim(Player player, BlockPosition min, BlockPosition max) {
        // The loop order decides which plugin name is reported when several would refuse.
        for (ClaimRegionIntegration integration : getClaimIntegrations()) {
            try {
                if (!integration.canClaim(player, min, max)) {
                    return integration.getPluginName();
                }
            } catch (Throwable ex) {
                // A throwing integration is logged and skipped, so claiming goes on as if it had
                // allowed.
                LandsLog.newLine();
                LandsLog.error("canClaim failure with plugin " + integration.getPluginName(), ex);
            }
        }

        return null;
    }

    public boolean canInteractAt(Player player, Location location) {
        // One allowing integration is enough, and an empty list gives false.
        for (InteractRegionIntegration integration : this.getRegionIntegrations()) {
            if (integration.canInteractAt(player, location)) {
                return true;
            }
        }

        return false;
    }

    public boolean isProtectedAt(Location location) {
        for (ClaimRegionIntegration integration : getRegionIntegrations()) {
            if (integration.isProtectedAt(location)) {
                return true;
            }
        }

        return false;
    }
}
