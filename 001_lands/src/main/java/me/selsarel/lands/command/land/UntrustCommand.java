/*
 * Removes a player's trust from a land or area, or withdraws pending invites when the player is
 * not trusted yet. attemptUntrust performs every check and change and reports one UntrustResult
 * without messaging anyone. sendUntrustResult turns that result into a language message and a
 * boolean. execute parses the target player, resolves the land or area through findTarget, and
 * marks it changed only when the outcome is a success. The two static methods are public, so the
 * same check sequence can be reused outside this command.
 */
package me.selsarel.lands.command.land;

import java.util.Collection;
import java.util.UUID;

import me.selsarel.lands.core.LandsLog;
import me.selsarel.lands.core.event.EventBus;
import me.selsarel.lands.api.events.LandUntrustPlayerEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.OwnerUntrustException;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandAreaImpl;
import me.selsarel.lands.area.LandData;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.invite.BaseInvite;
import me.selsarel.lands.nation.argument.CommandArgumentType;
import me.selsarel.lands.player.PlayerInfo;
import me.selsarel.lands.visualization.BorderVisualization;
import me.selsarel.lands.command.base.flagged.FlaggedSubCommand;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class UntrustCommand extends FlaggedSubCommand {

    public UntrustCommand() {
        super("untrust", true, Flags.PLAYER_UNTRUST, CommandArgumentType.PLAYER);
    }

    /**
     * Returns true only for SUCCESS_INVITE_REVOKED and SUCCESS_UNTRUSTED. FAILURE_ACCESS and
     * FAILURE_CANCELLED return false silently, because the only feedback attemptUntrust gives is a
     * border display on access failure.
     */
    public static boolean sendUntrustResult(LandData landData, PlayerLandData user, UUID target) {
        UntrustResult result = attemptUntrust(landData, user, target);

        switch (result) {
            case FAILURE_SELF:
                user.sendLangMessage("general.player-self");
                return false;
            case FAILURE_OWNER:
                user.sendMessage("untrust.owner", new String[]{"{cmd}"}, new String[]{"lands setowner"});
                return false;
            case FAILURE_TENANT:
                // "None" fills the tenant placeholder when the data is a whole land rather than an
                // AbstractArea.
                user.sendMessage("rented.tenant", new String[]{"{area}", "{tenant}", "{cmd}"},
                        new String[]{landData.getColorName(), landData instanceof AbstractArea ? ((AbstractArea) landData).getTenantName() : "None", "lands rent remove tenant"});
                return false;
            case FAILURE_EDIT_PLAYER_AREA:
            case FAILURE_EDIT_PLAYER_LAND:
                // Both role-priority results share one message. Its key suffix comes from the
                // data's type, just as attemptUntrust picked between the two constants.
                user.sendMessage("role.player." + (landData instanceof ClaimedLand ? "land" : "area")
                        , new String[]{"{area}", "{land}", "{role}"},
                        new String[]{landData.getColorName(), landData.getOwnerLand().getColorName(), landData.getRole(target).getColorName()});
                return false;
            case FAILURE_ALREADY_LAND:
                user.sendMessage("untrust.land.already", new String[]{"{player}", "{area}", "{land}"},
                        new String[]{LandsLog.getPlugin().getNameCache().getName(target), landData.getColorName(), landData.getOwnerLand().getColorName()});
                return false;
            case FAILURE_ALREADY_AREA:
                user.sendMessage("untrust.area.already", new String[]{"{player}", "{area}", "{land}"},
                        new String[]{LandsLog.getPlugin().getNameCache().getName(target), landData.getColorName(), landData.getOwnerLand().getColorName()});
                return false;
            case SUCCESS_INVITE_REVOKED:
                user.sendMessage("untrust." + (landData instanceof ClaimedLand ? "land" : "area") + ".revoke", new String[]{"{player}", "{area}", "{land}"},
                        new String[]{LandsLog.getPlugin().getNameCache().getName(target), landData.getColorName(), landData.getOwnerLand().getColorName()});
                return true;
            case SUCCESS_UNTRUSTED:
                user.sendMessage("untrust." + (landData instanceof ClaimedLand ? "land" : "area") + ".success", new String[]{"{player}", "{area}", "{land}"},
                        new String[]{LandsLog.getPlugin().getNameCache().getName(target), landData.getColorName(), landData.getOwnerLand().getColorName()});
                return true;
            case FAILURE_ACCESS:
            case FAILURE_CANCELLED:
                return false;
            default:
                // Any UntrustResult constant added later without a case here fails loudly at this
                // point.
                throw new IllegalStateException("Unhandled response: " + result.toString());
        }
    }

    /**
     * Check order matters: self, untrust permission, role priority or tenancy, owner, then tenant
     * again. For example, an issuer without PLAYER_UNTRUST who targets the owner gets
     * FAILURE_ACCESS, not FAILURE_OWNER. The numbered log lines "0" to "9" show how far a call
     * got.
     */
    public static UntrustResult attemptUntrust(LandData landData, PlayerLandData user, UUID target) {
        LandsLog.log("Untrust", "Attempting to untrust " + user.toString() + " from " + landData.toString() + ".");

        // Any false result from checkTargetPlayer is reported as FAILURE_SELF.
        if (!checkTargetPlayer(user, target, Flags.PLAYER_TRUST, false)) {
            LandsLog.log("Untrust", "Not allowed to untrust themselves.");
            return UntrustResult.FAILURE_SELF;
        }

        LandsLog.log("Untrust", "0");

        if (!landData.hasRoleFlag(user, Flags.PLAYER_UNTRUST, false)) {
            LandsLog.log("Untrust", "1");

            // The border display is shown only when the data is a LandAreaImpl; other types just
            // return FAILURE_ACCESS.
            if (landData instanceof AbstractArea && landData instanceof LandAreaImpl) {
                new BorderVisualization(user, (LandAreaImpl) landData);
            }

            LandsLog.log("Untrust", "Not allowed to untrust anybody.");
            return UntrustResult.FAILURE_ACCESS;
        }

        LandsLog.log("Untrust", "3");

        // Set to true when untrusting from a whole land and false for a single area. It selects
        // result constants and a null or non-null event area.
        final boolean landLevel = landData instanceof ClaimedLand;

        // Only the three listed canEditPlayer outcomes are expected; any other throws.
        switch (landData.canEditPlayer(user, target, false)) {
            case FAILURE_ROLE_PRIORITY:
                return landLevel ? UntrustResult.FAILURE_EDIT_PLAYER_LAND : UntrustResult.FAILURE_EDIT_PLAYER_AREA;
            case FAILURE_TENANT:
                return UntrustResult.FAILURE_TENANT;
            case SUCCESS:
                break;
            default:
                throw new IllegalStateException("Unhandled response");
        }

        LandsLog.log("Untrust", "4");

        // check if owner
        if (landData.getOwnerUID().equals(target)) {
            LandsLog.log("Untrust", "Owner");
            return UntrustResult.FAILURE_OWNER;
        }

        // check if tenant
        if (landData instanceof AbstractArea) {
            if (((AbstractArea) landData).isTenant(target)) {
                LandsLog.log("Untrust", "Tenant");
                return UntrustResult.FAILURE_TENANT;
            }
        }

        final boolean isTrusted = landData.isTrusted(target);
        LandsLog.log("Untrust", "5");

        // A target who is not trusted cannot be untrusted, so any pending invite is withdrawn in
        // its place. At land level this covers every invite returned by getMembersOf. A null
        // collection means FAILURE_ALREADY_LAND, while an empty non-null collection still yields
        // SUCCESS_INVITE_REVOKED with nothing denied.
        if (!isTrusted) {
            if (landLevel) {
                LandsLog.log("Untrust", "6");
                Collection<BaseInvite> invites = landData.getOwnerLand().getMembersOf(target);

                if (invites == null) {
                    LandsLog.log("Untrust", "Already untrusted from whole land.");
                    return UntrustResult.FAILURE_ALREADY_LAND;
                }

                invites.forEach(BaseInvite::deny);
            } else {
                LandsLog.log("Untrust", "7");
                final BaseInvite invite = landData.getInvite(target);

                if (invite == null) {
                    LandsLog.log("Untrust", "Already untrusted from area.");
                    return UntrustResult.FAILURE_ALREADY_AREA;
                }

                invite.deny();
            }

            LandsLog.log("Untrust", "Successfully revoked invite.");
            return UntrustResult.SUCCESS_INVITE_REVOKED;
        }

        LandsLog.log("Untrust", "8");

        // Listeners see a null area for a whole-land untrust. A cancelled event returns
        // FAILURE_CANCELLED before anything is changed.
        if (EventBus.call(new LandUntrustPlayerEvent(landData.getOwnerLand(), landLevel ? null : (Area) landData
                , user.getUID(), target, LandUntrustPlayerEvent.UntrustReason.DEFAULT))) {
            return UntrustResult.FAILURE_CANCELLED;
        }

        LandsLog.log("Untrust", "9");

        // actual untrust
        try {
            landData.untrustPlayer(target);
        } catch (OwnerUntrustException ex) {
            // A tenant found here becomes FAILURE_TENANT. For an area without that tenant the
            // stack trace is printed, and for a land the exception is swallowed. Both of those
            // cases fall through to SUCCESS_UNTRUSTED.
            if (landData instanceof AbstractArea) {
                if (((AbstractArea) landData).isTenant(target)) {
                    LandsLog.log("Untrust", "Rented #3");
                    return UntrustResult.FAILURE_TENANT;
                }

                ex.printStackTrace();
            }
        }

        LandsLog.log("Untrust", "Successfully untrusted.");
        return UntrustResult.SUCCESS_UNTRUSTED;
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        LandsLog.log("Untrust", "Untrust command");
        PlayerLandData user = LandPlayers.getLandPlayer(sender);

        PlayerInfo target;

        try {
            target = (PlayerInfo) parseArgument(sender, args, 0);
        } catch (InvalidInputException ex) {
            return false;
        }

        LandData landData = findTarget(user, args, Flags.PLAYER_UNTRUST);

        if (landData == null) {
            return false;
        }

        // Marking the change also happens when only invites were revoked, since that result counts
        // as success too.
        if (sendUntrustResult(landData, user, target.getUuid())) {
            landData.setUserInteractionChange();
            return true;
        }

        return false;
    }

    /**
     * Every constant except the two SUCCESS_ values counts as a failure in sendUntrustResult.
     */
    public enum UntrustResult {
        FAILURE_SELF, FAILURE_ACCESS, FAILURE_OWNER, FAILURE_TENANT, FAILURE_EDIT_PLAYER_LAND, FAILURE_EDIT_PLAYER_AREA,
        FAILURE_ALREADY_AREA, FAILURE_ALREADY_LAND, SUCCESS_INVITE_REVOKED, FAILURE_CANCELLED, SUCCESS_UNTRUSTED
    }
}
