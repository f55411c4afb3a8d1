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

/**
 * Hands a land to another player: senders who can edit any land set the owner at once, while
 * others send an invite the target accepts or denies.
 */
public class SetOwnerCommand extends LandCommand {

    public SetOwnerCommand() {
        super("setowner", true);
        addArgument(new ClaimFlagRef(ClaimFlag.PLAYER), ClaimFlagRef.CONFIRM);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] ss) {
        PlayerLandData x = CommandHelper.getLandData(sender);
        ClaimedLand dgduf = x.getConfiguredEditLand();

        if (dgduf == null) {
            return false;
        } else if (!dgduf.canEditLand(x)) {
            x.sendMessage("general.noaccess.owner", new String[]{"{land}"}, new String[]{dgduf.getColorName()});
            return false;
        }

        PlayerInfo xh_;

        try {
            xh_ = (PlayerInfo) parseArg(sender, ss, 0);
        } catch (InvalidInputException e) {
            return false;
        }

        UUID uuid = xh_.getUuid();
        boolean z = x.canEditAnyLand();
        boolean z1;

        // z1 records whether the target was already trusted; untrusted targets are allowed only
        // for senders who can edit any land, and they are trusted after confirmation.
        if (!dgduf.isTrusted(uuid)) {
            if (z) {
                z1 = false;
            } else {
                x.sendMessage("setrole.land.untrusted", new String[]{"{player}", "{land}"}, new String[]{xh_.getName(), dgduf.getColorName()});
                return false;
            }
        } else {
            z1 = true;
        }

        // The owner-change cooldown binds only senders who cannot edit any land.
        if (!z) {
            long nEN = dgduf.getOwnerChangeCooldownLeft();

            if (nEN > 0L) {
                x.sendMessage("setowner.cooldown", new String[]{"{cooldown}", "{time}"}, new String[]{TimeUtil.format(x, LandsConfig.getInstance().getVisualization("land.setowner.owner-change-cooldown")), TimeUtil.format(x, nEN)});
                return false;
            }
        }

        // Everything below runs after the asynchronous player lookup, so execute returns true
        // before the outcome is known.
        CommandHelper.getOnlineOrNotify(uuid).thenAccept(x2 -> {
            if (!z) {
                Player player = x2.getPlayer();

                // The limit checks read the target's permissions, so this path needs the target
                // online.
                if (player == null) {
                    x.sendMessage("input.offline", new String[]{"{input}"}, new String[]{xh_.getName()});
                    return;
                }

                int i = LimitUtil.getLimit(player, "lands.ownlands");
                if (x2.countOwnedLands(null, LandType.LAND) >= i) {
                    x.sendMessage("setowner.max.ownlands", new String[]{"{player}", "{max}"}, new String[]{xh_.getName(), String.valueOf(i)});
                    return;
                }

                // The allowed total is the land's own limit plus the target's player limit.
                // Example: land 50 plus player 100 gives 150, so a 160-chunk land is refused.
                long l = dgduf.getChunkLimit(true, false);
                long l1 = LandsLog.getLands().getChunkLimits().getLimit(player, "lands.chunks");
                long l2 = l + l1;
                long l3 = dgduf.getChunksAmount();
                LandsLog.debug("SetOwner", "Land max: " + l + " Player max: " + l1 + " Total max: " + l2 + " Amount: " + l3);

                if (l3 > l2) {
                    x.sendMessage("setowner.max.chunks", new String[]{"{player}", "{max}", "{chunks}"}, new String[]{xh_.getName(), String.valueOf(l2), String.valueOf(l3)});
                    return;
                }
            }

            // Confirmation comes after the limit checks, so no prompt is shown for a transfer that
            // would be refused anyway.
            if (!confirm(sender, ss, new String[]{"{player}", "{land}"}, new String[]{xh_.getName(), dgduf.getColorName()})) {
                return;
            }

            // Trust is granted before the owner-change event fires, so it stays even if that event
            // is cancelled.
            if (!z1) {
                dgduf.trustPlayer(uuid);
            }

            if (!z) {
                UUID uuid1 = ((Player) sender).getUniqueId();
                x2.addInvite(new LandInvite(dgduf, uuid1, uuid, true));

                if (x2.isOnline()) {
                    String s = "lands ";
                    x2.sendMessage("setowner.success.target", new String[]{"{player}", "{land}", "{upkeep}", "{cmd_accept}", "{cmd_deny}"}, new String[]{LandsLog.getLands().getEventNames().getName(uuid1), dgduf.getColorName(), Formatter.format(dgduf.getUpkeepCosts()), "lands accept " + dgduf.getCMDName(), "lands deny " + dgduf.getCMDName()});
                }

                x2.setUserInteractionChange();
                x.sendMessage("setowner.success.invited", new String[]{"{land}", "{player}"}, new String[]{dgduf.getColorName(), xh_.getName()});
                dgduf.setUserInteractionChange();
            } else {
                // Ownership changes only if the event is not cancelled; the event carries reason
                // ADMIN.
                if (!EventUtils.call(new LandOwnerChangeEvent(dgduf, null, x.getUID(), uuid, LandOwnerChangeEvent.Reason.ADMIN))) {
                    dgduf.setOwner(uuid);
                    x.sendMessage("setowner.success.set", new String[]{"{land}", "{player}"}, new String[]{dgduf.getColorName(), xh_.getName()});
                    dgduf.setUserInteractionChange();
                }
            }
        }).exceptionally((e) -> {
            e.printStackTrace();
            return null;
        });

        return true;
    }
}
