/*
 * Handles the command that sets a land's spawn at the player's position, and holds static helpers
 * that set or remove a spawn. `execute` resolves the land through the `SPAWN_SET` flag and checks
 * the player's Y level. It then picks and checks a cost and passes a callback to
 * `setSpawnLocation`. That method stores the spawn inside a task run by `runTaskAtLocation`.
 * Inside the task it moves the point onto solid ground, fires `LandSpawnSetEvent`, which can stop
 * the change, and only then stores the spawn and runs the callback.
 */
package me.selsarel.lands.command.land;

import me.selsarel.lands.util.EventUtils;
import me.selsarel.lands.util.LandsLog;
import me.selsarel.lands.util.text.Formatter;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.utils.EconomyUtils;
import me.selsarel.lands.api.events.land.spawn.LandSpawnRemoveEvent;
import me.selsarel.lands.api.events.land.spawn.LandSpawnSetEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.holders.BalanceHolder;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.enums.LandGetMode;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SetSpawnCommand extends LandCommand {

	public SetSpawnCommand() {
		super("setspawn", false);
	}

	@Override
	public boolean execute(@NotNull CommandSender sender, String[] args) {
		Player player = (Player) sender;
		PlayerLandData playerData = CommandHelper.getLandPlayer(player.getUniqueId());
		// A null land ends the command here without a message from this method.
		ClaimedLand land = playerData.getLandForRoleMode(Flags.SPAWN_SET, LandGetMode.POSITION, false, null, true);

		if (land == null) {
			return false;
		}

		LandContainer container = land.isWorldAllowed(player.getWorld());
		Location location = player.getLocation();
		assert container != null;

		if (!container.isInYLevel(location.getBlockY())) {
			playerData.sendMessage("setspawn.wilderness", new String[]{"{land}"}, new String[]{land.getColorName()});
			return false;
		}

		double cost;
		EconomyUtils.PaymentResult paymentResult;

		// The existing spawn decides the price: none uses the set cost, and an existing one uses
		// the change cost.
		Location spawn = land.getSpawn();

		if (requiresPayment(playerData, land)) {
			if (spawn == null) {
				cost = LandsConfig.getInstance().getDouble("land.spawn.creation.cost.set");
			} else {
				cost = LandsConfig.getInstance().getDouble("land.spawn.creation.cost.change");
			}

			paymentResult = EconomyUtils.checkPayment((OfflinePlayer) player, cost, (BalanceHolder) land);

			// A `NO` result stops before anything is scheduled. Any other result is carried into
			// the later charge.
			if (paymentResult == EconomyUtils.PaymentResult.NO) {
				return false;
			}
		} else {
			// When no payment is required, the callback still charges and messages, using cost 0
			// and `YES`.
			cost = 0;
			paymentResult = EconomyUtils.PaymentResult.YES;
		}

		// Raises the spawn half a block above the feet. The spawn is stored later in a scheduled
		// task, and the charge and message follow only once it has been stored.
		setSpawnLocation(land, playerData, location.add(0, 0.5, 0), () -> {
			EconomyUtils.charge(player, cost, land, paymentResult);
			playerData.sendMessage("setspawn.success", new String[]{"{cost}"}, new String[]{Formatter.format(cost)});
		});

		// This runs right away, before the scheduled task, and the command returns true even if
		// the event later cancels the spawn.
		land.setUserInteractionChange();
		return true;
	}

	/**
	 * The location is moved only when the block below is not solid. Its Y is then replaced by
	 * `findSafeY` for the same chunk and X and Z, which stay unchanged. The location is changed in
	 * place.
	 */
	public static void adjustToSolidGround(Location location) {
		if (!location.getBlock().getRelative(BlockFace.DOWN).getType().isSolid()) {
			location.setY(EventUtils.SafeLocations.findSafeY(location.getChunk(), location.getBlockX(), location.getBlockY(), location.getBlockZ()));
		}
	}

	/**
	 * Public form with no callback.
	 */
	public static void setSpawnLocation(@NotNull final Land land, @Nullable LandPlayer player, @NotNull final Location location) {
		setSpawnLocation(land, player, location, null);
	}

	private static void setSpawnLocation(@NotNull final Land land, @Nullable LandPlayer player, @NotNull final Location location, @Nullable final Runnable onSet) {
		LandsLog.getScheduler().runTaskAtLocation(location, () -> {
			try {
				// Ground adjustment happens inside the task, at the location, before the event
				// sees the location.
				adjustToSolidGround(location);
			} catch (IllegalArgumentException ignore) {
				// location can't be adjusted; keep it as is
			}

			// A true result from `callEvent` leaves the spawn unchanged and skips `onSet`, so no
			// charge or success message follows.
			if (EventUtils.EventBus.callEvent(new LandSpawnSetEvent(land, player, location))) {
				return;
			}

			land.setSpawn(location);
			if (onSet != null) {
				onSet.run();
			}
		});
	}

	/**
	 * The remove event fires only when a spawn exists, and its result does not stop `initY`, which
	 * is always called with null and the `logging` flag.
	 */
	public static void removeSpawn(@NotNull ClaimedLand land, @Nullable LandPlayer player, boolean logging) {
		Location spawn = land.getSpawn();

		if (spawn != null) {
			EventUtils.EventBus.callEvent(new LandSpawnRemoveEvent(land, player, spawn));
		}

		land.initY(null, logging);
	}

}
