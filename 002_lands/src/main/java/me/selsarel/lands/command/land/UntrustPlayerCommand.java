/*
 * Removes a player's trust from a land or from one of its areas, or revokes the player's pending
 * invites when they are not trusted yet. tryUntrust runs the checks and the change and reports the
 * outcome as an UntrustResult without sending a message. notifyUntrustResult turns that result
 * into a chat message and a boolean. execute parses the player, resolves the target holder and
 * saves on success. Whether a holder counts as the whole land is read from whether its settings
 * are the default ones.
 */
package me.selsarel.lands.command.land;

import java.util.Collection;
import java.util.UUID;

import me.selsarel.lands.framework.input.PlayerArgument;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.command.argument.InputArguments;
import me.selsarel.lands.command.war.WarRoleFlag;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.api.events.LandUntrustPlayerEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.OwnerUntrustException;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.invites.AbstractInvite;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.visualization.WildernessVisualization;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class UntrustPlayerCommand extends WarRoleFlag {

    public UntrustPlayerCommand() {
        super("untrust", true, Flags.PLAYER_UNTRUST, InputArguments.PLAYER);
    }

    /**
     * Checks run in a fixed order and the first failure is returned: self, the untrust flag, role
     * priority or tenancy, ownership, area tenancy or ownership, and then whether the player is
     * trusted at all.
     */
    public static UntrustResult tryUntrust(LandHolder holder, LandPlayerBase player, UUID untrust) {
        if (!checkNotSelf(player, untrust, Flags.PLAYER_TRUST, false)) {
            return UntrustResult.FAILURE_SELF;
        }

        // Lacking the flag gives FAILURE_ACCESS, which notifyUntrustResult leaves silent, and for
        // a claimed area a wilderness visualization is created for the player.
        if (!holder.hasRoleFlag2(player, Flags.PLAYER_UNTRUST, false)) {
            if (holder instanceof AbstractArea && holder instanceof ClaimedArea) {
                new WildernessVisualization(player, (ClaimedArea) holder);
            }

            return UntrustResult.FAILURE_ACCESS;
        }

        // True selects the land variants of the results and sends the untrust to the parent land
        // rather than to this holder.
        boolean land = holder.getSettings().isDefault();

        // Only SUCCESS lets the method go on, and any result not listed throws
        // IllegalStateException.
        switch (holder.checkEditPlayer(player, untrust, false)) {
            case FAILURE_ROLE_PRIORITY -> {
                return land ? UntrustResult.FAILURE_EDIT_PLAYER_LAND : UntrustResult.FAILURE_EDIT_PLAYER_AREA;
            }
            case FAILURE_TENANT -> {
                return UntrustResult.FAILURE_TENANT;
            }
            case SUCCESS -> {
            }
            default -> throw new IllegalStateException("Unhandled response");
        }

        // The owner is refused, and the message points to lands setowner instead.
        if (holder.getOwnerUID().equals(untrust)) {
            return UntrustResult.FAILURE_OWNER;
        }

        if (holder instanceof AbstractArea) {
            AbstractArea area = (AbstractArea) holder;

            if (area.isTenantOrOwner(untrust)) {
                return UntrustResult.FAILURE_TENANT;
            }
        }

        // An untrusted player can still hold invites: on a land every invite found by
        // findPlayerRole is denied, and in an area the single member entry is denied. A null
        // lookup means there was nothing to revoke, while an empty collection still yields
        // SUCCESS_INVITE_REVOKED.
        if (!holder.isTrusted(untrust)) {
            if (land) {
                Collection<AbstractInvite> found = holder.getParent().findPlayerRole(untrust);

                if (found == null) {
                    return UntrustResult.FAILURE_ALREADY_LAND;
                } else {
                    // revoke invites
                    found.forEach(AbstractInvite::deny);
                }
            } else {
                AbstractInvite found = holder.getMember(untrust);

                if (found == null) {
                    return UntrustResult.FAILURE_ALREADY_AREA;
                }

                found.deny();
            }

            return UntrustResult.SUCCESS_INVITE_REVOKED;
        }

        // The event is fired only for a player who is actually trusted. It carries no area when
        // the holder is the land, and a cancelled event stops before any change.
        if (EventManager.callEvent(new LandUntrustPlayerEvent(holder.getParent(), (land ? null : (Area) holder), player.getUID(), untrust, LandUntrustPlayerEvent.UntrustReason.DEFAULT))) {
            return UntrustResult.FAILURE_CANCELLED;
        }

        try {
            // A land untrust reaches every area of the land and its member list.
            if (land) holder.getParent().untrustPlayer(untrust);
            else holder.untrustPlayer(untrust);
        } catch (OwnerUntrustException ignored) {
            // When the untrust throws OwnerUntrustException, an area whose tenant or owner is the
            // player reports FAILURE_TENANT; otherwise the trace is printed and the method still
            // returns SUCCESS_UNTRUSTED.
            if (holder instanceof AbstractArea) {
                AbstractArea area = (AbstractArea) holder;

                if (area.isTenantOrOwner(untrust)) {
                    return UntrustResult.FAILURE_TENANT;
                } else {
                    ignored.printStackTrace();
                }
            }
        }

        return UntrustResult.SUCCESS_UNTRUSTED;
    }

    // returns true on success
    public static boolean notifyUntrustResult(LandHolder holder, LandPlayerBase player, UUID untrust) {
        // Only the two success results return true, and FAILURE_ACCESS and FAILURE_CANCELLED
        // return false without a message.
        UntrustResult result = tryUntrust(holder, player, untrust);

        switch (result) {
            case FAILURE_SELF -> {
                player.sendMessage("general.player-self");
                return false;
            }
            case FAILURE_OWNER -> {
                player.sendMessage("untrust.owner", new String[]{"{cmd}"}, new String[]{"lands setowner"});
                return false;
            }
            case FAILURE_TENANT -> {
                player.sendMessage("rented.tenant", new String[]{"{area}", "{tenant}", "{cmd}"}, new String[]{holder.getColorName(), holder instanceof AbstractArea ? ((AbstractArea) holder).getTenantName() : "None", "lands rent remove tenant"});
                return false;
            }
            case FAILURE_EDIT_PLAYER_AREA, FAILURE_EDIT_PLAYER_LAND -> {
                // The message key picks land or area from the holder's settings, and the role
                // shown is the one the target holds in this holder.
                player.sendMessage("role.player." + (holder.getSettings().isDefault() ? "land" : "area"), new String[]{"{area}", "{land}", "{role}"}, new String[]{holder.getColorName(), holder.getParent().getColorName(), holder.getMemberOf(untrust).getColorName()});
                return false;
            }
            case FAILURE_ALREADY_LAND -> {
                player.sendMessage("untrust.land.already", new String[]{"{player}", "{area}", "{land}"}, new String[]{LandsLogger.getPlugin().getNameCache().getName(untrust), holder.getColorName(), holder.getParent().getColorName()});
                return false;
            }
            case FAILURE_ALREADY_AREA -> {
                player.sendMessage("untrust.area.already", new String[]{"{player}", "{area}", "{land}"}, new String[]{LandsLogger.getPlugin().getNameCache().getName(untrust), holder.getColorName(), holder.getParent().getColorName()});
                return false;
            }
            case FAILURE_ACCESS, FAILURE_CANCELLED -> {
                return false;
            }
            case SUCCESS_INVITE_REVOKED -> {
                player.sendMessage("untrust." + (holder.getSettings().isDefault() ? "land" : "area") + ".revoke", new String[]{"{player}", "{area}", "{land}"}, new String[]{LandsLogger.getPlugin().getNameCache().getName(untrust), holder.getColorName(), holder.getParent().getColorName()});
                return true;
            }
            case SUCCESS_UNTRUSTED -> {
                player.sendMessage("untrust." + (holder.getSettings().isDefault() ? "land" : "area") + ".success", new String[]{"{player}", "{area}", "{land}"}, new String[]{LandsLogger.getPlugin().getNameCache().getName(untrust), holder.getColorName(), holder.getParent().getColorName()});
                return true;
            }
            default -> throw new IllegalStateException("Unhandled response: " + result.toString());
        }
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        LandPlayerBase player = database.getSenderPlayer(sender);
        PlayerArgument input;

        try {
            input = (PlayerArgument) parseArgument(sender, args, 0);
        } catch (InvalidInputException ignored) {
            return false;
        }

        LandHolder holder = getTargetArea(player, args, Flags.PLAYER_UNTRUST);

        if (holder == null) {
            return false;
        }

        UUID untrust = input.getUuid();
        // Trust in the parent land is read before the untrust so execute can tell whether
        // land-level trust was removed.
        boolean trusted = holder.getParent().isTrusted(untrust);

        if (notifyUntrustResult(holder, player, untrust)) {
            // If it was removed, the whole land is recalculated and published. Otherwise only this
            // holder is saved, for example after an area untrust that leaves land trust in place
            // or after a revoked invite. The untrusted player's data is saved after either one.
            if (trusted && !holder.getParent().isTrusted(untrust)) {
                holder.getParent().calculateAndPublish().thenCompose((v) -> LandPlayerBase.saveByUuid(untrust));
            } else {
                holder.saveAndPublishToRedis().thenCompose((v) -> LandPlayerBase.saveByUuid(untrust));
            }

            return true;
        }

        return false;
    }

    public enum UntrustResult {
        FAILURE_SELF, FAILURE_ACCESS, FAILURE_OWNER, FAILURE_TENANT,
        FAILURE_EDIT_PLAYER_LAND, FAILURE_EDIT_PLAYER_AREA, FAILURE_ALREADY_AREA,
        FAILURE_ALREADY_LAND, SUCCESS_INVITE_REVOKED, FAILURE_CANCELLED, SUCCESS_UNTRUSTED;

        /**
         * Revoking an invite counts as success, as does a real untrust.
         */
        public boolean isSuccess() {
            return this == SUCCESS_INVITE_REVOKED || this == SUCCESS_UNTRUSTED;
        }
    }
}
