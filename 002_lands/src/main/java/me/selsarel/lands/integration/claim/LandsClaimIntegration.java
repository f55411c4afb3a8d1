/*
 * Decides whether a player may claim land or interact, and whether a location is inside a region,
 * by asking the hooks that IntegrationBase supplies. Chunk requests become an inclusive block box
 * that is passed to getDenyReason, which asks each claim hook in turn and returns the name of the
 * first one that refuses. The getBlockingPlugin overloads only forward to these two methods.
 * canInteract and isInRegion ask the protection hooks and answer true once any hook says yes.
 */
package me.selsarel.lands.integration.claim;

import me.selsarel.lands.common.ErrorHandler;
import me.selsarel.lands.common.hook.provider.ClaimHook;
import me.selsarel.lands.common.hook.provider.InteractHook;
import me.selsarel.lands.common.hook.IntegrationBase;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandsClaimIntegration extends IntegrationBase {
    public LandsClaimIntegration() {
        // Registers under the key "lands-claim" for the claiming and server contexts; the last
        // argument is read from integration.manager.global-regions when the object is built.
        super(Lands.getPlugin(), true, new Context[]{Context.CLAIMING, Context.SERVER}, "lands-claim", false, LandsConfig.getInstance().getBoolean("integration.manager.global-regions"));
    }

    @Override
    public void onLoad(Plugin plugin) {
    }

    @Nullable
    public String getDenyReasonAtChunk(Player player, @NotNull LandWorldImpl landWorld, @Nullable ClaimedLand land, int chunk_x, int chunk_z) {
        // A chunk is 16 blocks wide, so shifting by 4 gives its first block: chunk 3 covers 48 to
        // 63, chunk -1 covers -16 to -1.
        int min_x = chunk_x << 4;
        int min_z = chunk_z << 4;
        LandContainer container = land != null ? land.getContainer(landWorld.getWorld()) : null;
        int min_y;
        int max_y;
        // With no land, or no container for this world, the full world height is checked instead
        // of the container's range.
        if (container == null) {
            min_y = landWorld.minY;
            max_y = landWorld.maxY;
        } else {
            min_y = container.getMinY();
            max_y = container.getMaxY();
        }

        // Adding 15 reaches the chunk's last block because the box includes both corners.
        return this.getDenyReason(player, new BlockPosition(landWorld.getWorld(), min_x, min_y, min_z), new BlockPosition(landWorld.getWorld(), min_x + 15, max_y, min_z + 15));
    }

    /**
     * Same as getDenyReasonAtChunk.
     */
    @Nullable
    public String getBlockingPlugin(Player player, @NotNull LandWorldImpl landWorld, @Nullable ClaimedLand land, int chunkX, int chunkZ) {
        return getDenyReasonAtChunk(player, landWorld, land, chunkX, chunkZ);
    }

    /**
     * Same as getDenyReason.
     */
    @Nullable
    public String getBlockingPlugin(Player player, BlockPosition min, BlockPosition max) {
        return getDenyReason(player, min, max);
    }

    @Nullable
    public String getDenyReason(Player player, BlockPosition min, BlockPosition max) {
        // Hooks are asked in list order, and the first refusal ends the loop.
        for (ClaimHook m : this.getClaimHooks()) {
            try {
                if (!m.canClaim(player, min, max)) {
                    return m.getName();
                }
            } catch (Throwable e) {
                // A hook that throws is reported and counted as not refusing; null is returned
                // when no hook refuses, including when there are none.
                ErrorHandler.startReport();
                ErrorHandler.report("canClaim failure with plugin " + m.getName(), e);
            }
        }

        return null;
    }

    public boolean canInteract(Player player, Location location) {
        for (InteractHook hook : this.getProtectionHooks()) {
            // One allowing hook is enough; with no hooks the result is false.
            if (hook.canInteract(player, location)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isInRegion(Location location) {
        for (ClaimHook m : this.getProtectionHooks()) {
            // Any single hook reporting a region makes the result true.
            if (m.hasRegion(location)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void initialize() {
    }
}
