/*
 * Transfers ownership of the land the sender is editing to a named player. Edit access, trust and
 * the owner-change cooldown are checked first, and then the LAND_SET_OWNER action is started. The
 * rest runs in a callback once the target's data has loaded. Non-admins only send an owner invite,
 * and only to an online target who is under their owned-land and chunk limits. Players who can
 * edit any land skip those checks and set the owner directly unless the change event is cancelled,
 * and either path needs confirmation first.
 */
package me.selsarel.lands.command.land;

import java.util.UUID;

import me.selsarel.lands.framework.input.PlayerArgument;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.framework.util.PlayerLookup;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.api.events.LandOwnerChangeEvent;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.invites.OwnerInviteImpl;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class SetOwnerCommand extends NationCommandBase {

    public SetOwnerCommand() {
        super("setowner", true);
        // The target player is argument 0, and the confirmation argument is the one read later by
        // confirm().
        addArguments(new ArgumentRegistry(CommandArgument.PLAYER), ArgumentRegistry.CONFIRM);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        LandPlayerBase player = database.getSenderPlayer(sender);
        ClaimedLand land = player.getEditLandOrNull();

        if (land == null) {
            return false;
        }

        if (!land.canEdit(player)) {
            player.sendMessage("general.noaccess.owner", new String[]{"{land}", "{bypass}"}, new String[]{land.getColorName(), "lands.admin.land_edit"});
            return false;
        }

        PlayerArgument input;

        try {
            input = (PlayerArgument) parseArgument(sender, args, 0);
        } catch (InvalidInputException ignored) {
            return false;
        }

        UUID owner = input.getUuid();
        // Admin rights remove the trust, cooldown, online and limit checks, and they replace the
        // invite with a direct owner change.
        boolean admin = player.canEditAnyLand();
        boolean trusted = false;

        // Non-admins may only pick a player already trusted in the land, while an admin may pick
        // anyone, and an untrusted target is trusted just before the change.
        if (land.isTrusted(owner)) {
            trusted = true;
        } else if (!admin) {
            player.sendMessage("setrole.land.untrusted", new String[]{"{player}", "{land}"}, new String[]{input.getName(), land.getColorName()});
            return false;
        }

        if (!admin) {
            long left = land.getOwnerChangeCooldownLeft();

            if (left > 0) {
                player.sendMessage("setowner.cooldown", new String[]{"{cooldown}", "{time}"}, new String[]{TimeFormatter.format(player, LandsConfig.getInstance().getDuration("land.setowner.owner-change-cooldown")), TimeFormatter.format(player, left)});
                return false;
            }
        }

        if (player.tryStartAction(ActionType.LAND_SET_OWNER).failed(player)) {
            return false;
        }

        // This is an effectively final copy so the lambda below can read it.
        boolean finalTrusted = trusted;

        // Everything below runs after the target's data loads, so the true returned at the end
        // only means the work was scheduled, not that ownership changed.
        database.getPlayerAsync(owner).thenAccept((target) -> {
            if (!admin) {
                Player onlineTarget = target.getPlayer();

                if (onlineTarget == null) {
                    player.sendMessage("general.input.offline", new String[]{"{input}"}, new String[]{input.getName()});
                    return;
                }

                int max = PlayerLookup.getPermissionValue(onlineTarget, "lands.ownlands");
                int has = target.countOwnedLandsOfType(null, LandType.LAND);

                // The owned-land count is compared with the target's permission value, so with a
                // value of 3 and 3 lands already owned, the transfer is refused.
                if (has >= max) {
                    player.sendMessage("setowner.max.ownlands", new String[]{"{player}", "{max}"}, new String[]{input.getName(), String.valueOf(max)});
                    return;
                }

                // check claim count
                long fromLand = land.getChunkLimit(true, false);
                long fromPlayer = LandsLogger.getPlugin().getPermissionLimits().getLimit(onlineTarget, "lands.chunks").getValue();
                // The allowed chunk total adds the land's own limit to the target's permission
                // limit: 10 from the land plus 20 from the player gives 30, so a land of 30 chunks
                // passes and one of 31 is refused.
                long maxClaims = fromLand + fromPlayer;
                long count = land.getChunksAmount();

                LandsLogger.log("SetOwner", "Land max: " + fromLand + " Player max: " + fromPlayer
                        + " Total max: " + maxClaims + " Amount: " + count);

                if (count > maxClaims) {
                    player.sendMessage("setowner.max.chunks", new String[]{"{player}", "{max}", "{chunks}"}, new String[]{input.getName(), String.valueOf(maxClaims), String.valueOf(count)});
                    return;
                }
            }

            // Confirmation comes after every check, so the player confirms only a transfer that
            // passed them, and when confirm returns false nothing has changed yet.
            if (!confirm(sender, args, new String[]{"{player}", "{land}"}, new String[]{input.getName(), land.getColorName()})) {
                return;
            }

            // Trusting here, after confirmation, keeps an unconfirmed request from trusting the
            // target.
            if (!finalTrusted) {
                // the new owner has to be trusted in the land
                land.trustPlayer(owner);
            }

            if (!admin) {
                UUID uuid = ((Player) sender).getUniqueId();
                // The non-admin path does not change the owner; the target receives an owner
                // invite and is told the accept and deny commands.
                target.addInvite(new OwnerInviteImpl(land, uuid, owner, true), true, true);

                if (target.isOnline()) {
                    String prefix = "lands ";
                    target.sendMessage("setowner.success.target", new String[]{"{player}", "{land}", "{upkeep}", "{cmd_accept}", "{cmd_deny}"}, new String[]{LandsLogger.getPlugin().getNameCache().getName(uuid), land.getColorName(), NumberFormatter.format(land.getUpkeepCosts()), "lands accept " + land.getCMDName(), "lands deny " + land.getCMDName()});
                }

                // The target is saved only after the land's save completes.
                land.saveAndPublishToRedis().thenCompose((v) -> target.saveAndPublishToRedis());
                player.sendMessage("setowner.success.invited", new String[]{"{land}", "{player}"}, new String[]{land.getColorName(), input.getName()});
            } else {
                // A true result from callEvent means a listener cancelled the change, and then
                // nothing is set and no message is sent.
                if (!EventManager.callEvent(new LandOwnerChangeEvent(land, null, player.getUID(), owner, LandOwnerChangeEvent.Reason.ADMIN))) {
                    land.setOwner(owner, player.getPlayer());

                    land.saveAndPublishToRedis().thenCompose((v) -> target.saveAndPublishToRedis());
                    player.sendMessage("setowner.success.set", new String[]{"{land}", "{player}"}, new String[]{land.getColorName(), input.getName()});
                }
            }
        }).handle((v, exception) -> {
            // This runs whether or not the callback threw, so the action is set either way and any
            // exception is only logged, never shown to the player.
            if (exception != null) {
                LandsLogger.log("Failed to set owner", exception);
            }

            player.setCurrentAction(ActionType.LAND_SET_OWNER);
            return null;
        });
        return true;
    }

}
