/*
 * Deletes either a whole land or one claimed sub-area. execute finds the target from the land
 * argument, which needs confirmation, or from the area at the player's location. It then starts a
 * LAND_OR_AREA_DELETE action and calls deleteLandOrArea, which runs the access, war,
 * nation-capital and rental checks before deleting. The action is closed once the returned future
 * finishes, whatever its outcome.
 */
package me.selsarel.lands.command.land;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.command.argument.InputArguments;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.player.OnlineLandPlayer;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.util.ChunkCosts;
import me.selsarel.lands.visualization.WildernessVisualization;
import me.selsarel.lands.api.applicationframework.cache.NodeType;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.war.WarState;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeleteCommand extends NationCommandBase {

	public DeleteCommand() {
		super("delete", true);
		addArguments(new ArgumentRegistry(InputArguments.LAND_OR_HERE), ArgumentRegistry.CONFIRM);
	}

	/**
	 * Returns a future of whether the deletion happened; each refused check sends its own message
	 * and returns a completed false future. A holder with default settings stands for the land
	 * itself, so the land and all its sub-areas are in play; otherwise the holder must be a
	 * ClaimedArea, or an IllegalArgumentException is thrown.
	 */
	public static CompletableFuture<Boolean> deleteLandOrArea(LandPlayerBase cPlayer, LandHolder deleting) {
		ClaimedLand toDelete = deleting.getParent();

		if (!deleting.canEdit(cPlayer)) {
			cPlayer.sendMessage("general.noaccess.owner",
					new String[] { "{land}", "{bypass}" },
					new String[] { toDelete.getColorName(), "lands.admin.land_delete" });
			return CompletableFuture.completedFuture(false);
		}

		// Deletion is refused while the land has a war state; the message names the enemy taken
		// from that state.
		WarState state = toDelete.getWarState();
		if (state != null) {
			cPlayer.sendMessage("war",
					new String[] { "{object}", "{enemy}" },
					new String[] { toDelete.getColorName(), state.getEnemy(toDelete).getWarName(cPlayer) });
			return CompletableFuture.completedFuture(false);
		}

		boolean landDelete;
		Collection<ClaimedArea> areas;

		if (deleting.getSettings().isDefault()) {
			// the capital of a nation can't be deleted
			NationImpl nation = toDelete.getNation();
			if (nation != null && nation.getCapitalLand().equals(toDelete)) {
				cPlayer.sendMessage("delete.land.nation", new String[] { "{nation}" },
						new String[] { nation.getColorName() });
				return CompletableFuture.completedFuture(false);
			}

			areas = toDelete.getSubAreaList();
			landDelete = true;
		} else if (deleting instanceof ClaimedArea) {
			areas = Collections.singleton((ClaimedArea) deleting);
			landDelete = false;
		} else {
			throw new IllegalArgumentException("Must be landarea");
		}

		// A single rented area is enough to block the whole operation; the message key becomes
		// delete.land.rented or delete.area.rented and points to the tenant removal command.
		for (ClaimedArea area : areas) {
			if (area.isOwnedByOffer()) {
				cPlayer.sendMessage("delete." + (landDelete ? "land" : "area") + ".rented",
						new String[] { "{land}", "{area}", "{player}", "{cmd}" },
						new String[] { toDelete.getColorName(), area.getColorName(), area.getTenantName(),
								"lands rent remove tenant" });
				return CompletableFuture.completedFuture(false);
			}
		}

		if (landDelete) {
			LandsConfig config = LandsConfig.getInstance();
			double total;

			// Only the LAND type earns chunk cashback, and only for an online player; the balance
			// is added either way, so 50 cashback plus a balance of 20 is reported as 70.
			if (toDelete.getLandType() == LandType.LAND) {
				total = (cPlayer instanceof OnlineLandPlayer) ? ChunkCosts
						.getCashback(cPlayer.getPlayer(), toDelete.getChunkCount(), 1, true) : 0D;
			} else {
				total = 0;
			}

			total += toDelete.getBalance();
			double finTotal = total;

			// The last argument is true only when chunk.cashback.value is configured above zero;
			// finTotal exists because the lambda needs an effectively final value.
			return toDelete.deleteLand(cPlayer, DeleteReason.DEFAULT, true, config
					.getDouble("chunk.cashback.value") > 0).thenApply(done -> {
				if (done) {
					cPlayer.sendMessage("delete.land.success",
							new String[] { "{land}", "{back}" },
							new String[] { toDelete.getColorName(), NumberFormatter.format(finTotal) });
				}

				return done;
			});
		} else {
			// Area deletion is synchronous, so its result is wrapped in an already completed
			// future to match the land branch.
			ClaimedArea area = (ClaimedArea) deleting;
			boolean done = area.delete(cPlayer);

			if (done) {
				cPlayer.sendMessage("delete.area.success", new String[] { "{land}", "{area}" },
						new String[] { toDelete.getColorName(), area.getColorName() });
			}

			return CompletableFuture.completedFuture(done);
		}
	}

	@Override
	public boolean execute(@NotNull CommandSender sender, String[] args) {
		LandPlayerBase player = database.getSenderPlayer(sender);
		ClaimedLand land;
		try {
			@Nullable
			ClaimedLand landFromParam = parseArgument(sender, args, 0);
			land = landFromParam;
		} catch (InvalidInputException ignored) {
			return false;
		}

		LandHolder deleting;

		// Without a land argument the area under the player is passed on as is, with no
		// confirmation step; wilderness gets a message and a visualization.
		if (land == null) {
			Location location = player.getPlayer().getLocation();
			AbstractArea area = database.getAreaAt(location);

			if (area == null) {
				player.sendMessage("general.wilderness");
				new WildernessVisualization(player, location);
				return false;
			} else if (!(area instanceof ClaimedArea)) {
				player.sendMessage("delete.area.subarea");
				return false;
			}

			deleting = area;
		} else {
			if (!confirm(sender, args, "delete.land.confirm",
					new String[] { "{land}" },
					new String[] { land.getColorName() })) {
				return false;
			}

			// The land's default area makes deleteLandOrArea take the whole-land path.
			deleting = land.defaultArea();
		}

		// If the action can't be started, the command stops before any deletion begins.
		if (player.tryStartAction(ActionType.LAND_OR_AREA_DELETE).failed(player)) {
			return false;
		}

		// setCurrentAction runs on both success and failure, so a failed deletion does not leave the
		// action open.
		deleteLandOrArea(player, deleting).handle((done, err) -> {
			if (err != null) {
				LandsLogger.error("Failed to delete land or area", err);
			}

			player.setCurrentAction(ActionType.LAND_OR_AREA_DELETE);
			return null;
		});

		// Returns true once deletion has started; its outcome arrives later through the future.
		return true;
	}
}
