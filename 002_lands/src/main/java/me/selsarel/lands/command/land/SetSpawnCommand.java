/*
 * Sets, changes or removes a land's spawn point. trySetSpawn checks that the player stands in a
 * claimed chunk and an area of the land, and prices the request by whether a spawn already exists.
 * It plans the charge before placing anything. placeSpawn then runs on the scheduler task for that
 * location: it lowers Y onto solid ground if needed, fires a cancellable event and stores the
 * spawn. The charge and success message follow only when the spawn was set. applySpawn and
 * setSpawnLocation place a spawn with no position check or cost, and removeSpawn clears it.
 */
package me.selsarel.lands.command.land;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.api.events.land.spawn.LandSpawnRemoveEvent;
import me.selsarel.lands.api.events.land.spawn.LandSpawnSetEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.blockutil.impl.OfflineBlockCoordinate;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.enums.LandGetMode;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.util.EconomyUtils;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SetSpawnCommand extends NationCommandBase {
    public SetSpawnCommand() {
        super("setspawn", false);
    }

    /**
     * FAILURE_LAND covers both standing outside the land and a cancelled spawn event.
     */
    public enum SpawnResult {
        FAILURE_LAND, FAILURE_COST, SUCCESS
    }

    public static double getSpawnCost(ClaimedLand area, LandPlayerBase player) {
        // When canAccess is false the cost is 0.0, so the charge plan is built with a zero amount.
        if (!canAccess(player, area)) return 0.0;

        // The first spawn uses the "set" cost and moving an existing spawn uses the "change" cost.
        if (area.getSpawnLocation() == null) {
            return LandsConfig.getInstance().getDouble("land.spawn.creation.cost.set");
        } else return LandsConfig.getInstance().getDouble("land.spawn.creation.cost.change");
    }

    public static CompletableFuture<SpawnResult> trySetSpawn(ClaimedLand area, LandPlayerBase player, boolean notify) {
        Player bukkitPlayer = player.getPlayer();
        LandContainer area1 = area.getWorldContainer(bukkitPlayer.getWorld());
        // The assert is checked only when assertions are enabled. Otherwise a null container fails
        // at hasChunk.
        assert area1 != null;
        Location location = bukkitPlayer.getLocation();
        // Shifting right by 4 turns block coordinates into chunk coordinates, rounding toward
        // negative infinity: block x 37 gives chunk 2, and block x -1 gives chunk -1. The position
        // must be in an owned chunk and inside an area.
        if (!area1.hasChunk((location.getBlockX() >> 4), (location.getBlockZ() >> 4)) || area1.getAreaAt(location) == null) {
            if (notify) {
                player.sendMessage("setspawn.wilderness", new String[]{"{land}"}, new String[]{area.getColorName()});
            }

            return CompletableFuture.completedFuture(SpawnResult.FAILURE_LAND);
        }

        double cost = getSpawnCost(area, player);
        LandResult plan = EconomyUtils.planCharge(bukkitPlayer, cost, area);

        // With notify false, failsWith gets null and so has no player to message.
        if (plan.failsWith(EconomyUtils.ChargeResult.NO, notify ? player : null)) {
            return CompletableFuture.completedFuture(SpawnResult.FAILURE_COST);
        }

        // Bukkit's Location.add changes location itself, raising it half a block. The charge is
        // made only after placeSpawn completes and only when the spawn was set.
        return placeSpawn(area, player, location.add(0.0D, 0.5D, 0.0D)).thenApply(set -> {
            if (!set) {
                return SpawnResult.FAILURE_LAND;
            }
            // The plan's value holds the ChargeResult chosen above, so the charge uses the plan
            // that was checked before placement.
            EconomyUtils.chargeMember(bukkitPlayer, cost, area, (EconomyUtils.ChargeResult) plan.getValue());
            player.sendMessage("setspawn.success", new String[]{"{cost}"}, new String[]{NumberFormatter.format(cost)});
            return SpawnResult.SUCCESS;
        });
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        Player player = (Player) sender;
        LandPlayerBase landPlayer = database.getLandPlayer(player);

        LandResult result = landPlayer.resolveLand(Flags.SPAWN_SET, LandGetMode.POSITION, false, null, true);
        if (result.failed(landPlayer)) {
            return false;
        }

        // The land is saved and published only after the asynchronous result is SUCCESS. execute
        // returns before that, so its own return value cannot reflect it.
        trySetSpawn((ClaimedLand) result.getValue(), landPlayer, true).thenAccept(spawnResult -> {
            if (spawnResult == SpawnResult.SUCCESS) {
                ((ClaimedLand) result.getValue()).saveAndPublishToRedis();
            }
        });

        return false;
    }

    /**
     * Modifies location in place. If the block below is not solid, Y is replaced with the height
     * from LocationSafety.getHighestY for that column.
     */
    public static void adjustY(Location location) {
        if (!location.getBlock().getRelative(BlockFace.DOWN).getType().isSolid()) {
            location.setY(me.selsarel.lands.internal.util.LocationSafety.getHighestY(location.getChunk(), location.getBlockX(), location.getBlockY(), location.getBlockZ(), false));
        }
    }

    /**
     * Skips the position check and cost in trySetSpawn. The event-allowed flag is dropped, so the
     * future completes with null in both cases.
     */
    public static CompletableFuture<Void> applySpawn(@NotNull Land land, @Nullable LandPlayer player, @NotNull Location location) {
        return placeSpawn(land, player, location).thenApply(set -> null);
    }

    /**
     * Runs on the scheduler task for location's region. The future completes with whether the
     * event let the spawn be set.
     */
    private static CompletableFuture<Boolean> placeSpawn(@NotNull Land land, @Nullable LandPlayer player, @NotNull Location location) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // The task runs on the scheduler thread for that location, and the future completes from
        // there. Callers chained with thenApply continue on that thread.
        LandsLogger.getScheduler().runTaskAtLocation(location, () -> {
            try {
                // An IllegalArgumentException from the height lookup is ignored, and the spawn
                // keeps its unadjusted Y.
                adjustY(location);
            } catch (IllegalArgumentException ex) {}

            LandSpawnSetEvent event = new LandSpawnSetEvent(land, player, new OfflineBlockCoordinate(location));
            boolean set = !EventManager.callEvent(event);
            if (set) {
                land.setSpawn(location);
            }

            result.complete(set);
        });

        return result;
    }

    /**
     * Same as {@link #applySpawn(Land, LandPlayer, Location)}, the name its other callers use.
     */
    public static CompletableFuture<Void> setSpawnLocation(@NotNull Land land, @Nullable LandPlayer player, @NotNull Location location) {
        return applySpawn(land, player, location);
    }

    public static void removeSpawn(@NotNull ClaimedLand area, @Nullable LandPlayer player) {
        // The remove event fires only when a spawn position exists. Its cancel result is ignored,
        // and the spawn is cleared in every case.
        OfflineBlockCoordinate coordinate = area.getSpawnPosition();
        if (coordinate != null) {
            LandSpawnRemoveEvent event = new LandSpawnRemoveEvent(area, player, coordinate);
            EventManager.callEvent(event);
        }

        area.setSpawn(null);
    }
}
