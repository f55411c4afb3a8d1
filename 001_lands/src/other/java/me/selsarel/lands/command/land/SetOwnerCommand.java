/*
 * Hands the sender's configured edit land to another player. An ordinary owner may only choose a
 * trusted target and must be past the owner-change cooldown. The target must also be online and
 * within their own-lands and chunk limits. For such owners the request becomes a LandInvite rather
 * than an owner change. Senders who can edit any land skip these limits and may choose an
 * untrusted target, who is then trusted. Their change is set directly unless the
 * LandOwnerChangeEvent call returns true. The limit checks, confirmation and change all run in the
 * callback of getOnlineOrNotify, so execute returns true before they happen.
 */
package me.selsarel.lands.command.land;

import java.util.UUID;

import me.selsarel.lands.api.events.LandOwnerChangeEvent;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.core.model.invite.LandInvite;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.utils.LandsLog;
import me.selsarel.lands.utils.command.argument.type.ClaimFlag;
import me.selsarel.lands.utils.command.argument.type.ClaimFlagRef;
import me.selsarel.lands.utils.format.Formatter;
import me.selsarel.lands.utils.misc.EventUtils;
import me.selsarel.lands.utils.misc.LimitUtil;
import me.selsarel.lands.utils.misc.TimeUtil;
import me.selsarel.lands.player.PlayerInfo;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class SetOwnerCommand extends LandCommand {

    public SetOwnerCommand() {
        super("setowner", true);
        // Argument 0 is parsed into the target's PlayerInfo, and the confirm flag is checked later
        // inside the async callback.
        addArgument(new ClaimFlagRef(ClaimFlag.PLAYER), ClaimFlagRef.CONFIRM);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] ss) {
        PlayerLandData playerData = CommandHelper.getLandData(sender);
        ClaimedLand land = playerData.getConfiguredEditLand();

        if (land == null) {
            return false;
        } else if (!land.canEditLand(playerData)) {
            playerData.sendMessage("general.noaccess.owner", new String[]{"{land}"}, new String[]{land.getColorName()});
            return false;
        }

        PlayerInfo targetInfo;

        try {
            targetInfo = (PlayerInfo) parseArg(sender, ss, 0);
        } catch (InvalidInputException e) {
            return false;
        }

        UUID uuid = targetInfo.getUuid();
        // canEditAny splits the command into the direct admin path and the invite path for
        // ordinary owners.
        boolean canEditAny = playerData.canEditAnyLand();
        boolean wasTrusted;

        // wasTrusted records whether the target was already trusted; untrusted targets are allowed only
        // for senders who can edit any land, and they are trusted after confirmation.
        if (!land.isTrusted(uuid)) {
            if (canEditAny) {
                wasTrusted = false;
            } else {
                playerData.sendMessage("setrole.land.untrusted", new String[]{"{player}", "{land}"}, new String[]{targetInfo.getName(), land.getColorName()});
                return false;
            }
        } else {
            wasTrusted = true;
        }

        if (!canEditAny) {
            // Only ordinary owners are held by the cooldown, and any time left above zero refuses
            // the change.
            long cooldownLeft = land.getOwnerChangeCooldownLeft();

            if (cooldownLeft > 0L) {
                // The message shows both the configured cooldown length and the time remaining.
                playerData.sendMessage("setowner.cooldown", new String[]{"{cooldown}", "{time}"}, new String[]{TimeUtil.format(playerData, LandsConfig.getInstance().getVisualization("land.setowner.owner-change-cooldown")), TimeUtil.format(playerData, cooldownLeft)});
                return false;
            }
        }

        // Everything below runs when the target lookup completes; the lambda captures land,
        // wasTrusted and canEditAny, which must stay effectively final.
        CommandHelper.getOnlineOrNotify(uuid).thenAccept(target -> {
            if (!canEditAny) {
                Player player = target.getPlayer();

                // Ordinary owners can only hand the land to an online player, because the limits
                // below are read from the Player.
                if (player == null) {
                    playerData.sendMessage("input.offline", new String[]{"{input}"}, new String[]{targetInfo.getName()});
                    return;
                }

                int i = LimitUtil.getLimit(player, "lands.ownlands");
                // Reaching the limit refuses the change, e.g. a limit of 3 when the target already
                // owns 3 lands.
                if (target.countOwnedLands(null, LandType.LAND) >= i) {
                    playerData.sendMessage("setowner.max.ownlands", new String[]{"{player}", "{max}"}, new String[]{targetInfo.getName(), String.valueOf(i)});
                    return;
                }

                // Allowed chunks are the land's own chunk limit plus the target's lands.chunks
                // limit. Example: 20 + 30 = 50 accepts a land of 50 chunks and refuses one of 55.
                long l = land.getChunkLimit(true, false);
                long l1 = LandsLog.getLands().getChunkLimits().getLimit(player, "lands.chunks");
                long l2 = l + l1;
                long l3 = land.getChunksAmount();
                LandsLog.debug("SetOwner", "Land max: " + l + " Player max: " + l1 + " Total max: " + l2 + " Amount: " + l3);

                if (l3 > l2) {
                    playerData.sendMessage("setowner.max.chunks", new String[]{"{player}", "{max}", "{chunks}"}, new String[]{targetInfo.getName(), String.valueOf(l2), String.valueOf(l3)});
                    return;
                }
            }

            // Confirmation is asked only after the limits pass, inside the callback.
            if (!confirm(sender, ss, new String[]{"{player}", "{land}"}, new String[]{targetInfo.getName(), land.getColorName()})) {
                return;
            }

            // Only untrusted targets, which the admin path alone allows, are trusted here, and
            // only after confirmation.
            if (!wasTrusted) {
                land.trustPlayer(uuid);
            }

            if (!canEditAny) {
                // The invite path casts the sender to Player for its UUID, so it needs a player
                // sender.
                UUID uuid1 = ((Player) sender).getUniqueId();
                // Ownership is left unchanged on this path; only an invite is stored for the
                // target.
                target.addInvite(new LandInvite(land, uuid1, uuid, true));

                // Offline targets still get the invite but no message, and the accept and deny
                // commands both use the land's command name.
                if (target.isOnline()) {
                    String s = "lands ";
                    target.sendMessage("setowner.success.target", new String[]{"{player}", "{land}", "{upkeep}", "{cmd_accept}", "{cmd_deny}"}, new String[]{LandsLog.getLands().getEventNames().getName(uuid1), land.getColorName(), Formatter.format(land.getUpkeepCosts()), "lands accept " + land.getCMDName(), "lands deny " + land.getCMDName()});
                }

                target.setUserInteractionChange();
                playerData.sendMessage("setowner.success.invited", new String[]{"{land}", "{player}"}, new String[]{land.getColorName(), targetInfo.getName()});
                land.setUserInteractionChange();
            } else {
                // A true result from EventUtils.call leaves the owner unchanged and sends no
                // message.
                if (!EventUtils.call(new LandOwnerChangeEvent(land, null, playerData.getUID(), uuid, LandOwnerChangeEvent.Reason.ADMIN))) {
                    land.setOwner(uuid);
                    playerData.sendMessage("setowner.success.set", new String[]{"{land}", "{player}"}, new String[]{land.getColorName(), targetInfo.getName()});
                    land.setUserInteractionChange();
                }
            }
        }).exceptionally((e) -> {
            // Exceptions from the lookup or the callback are only printed.
            e.printStackTrace();
            return null;
        });

        return true;
    }
}
