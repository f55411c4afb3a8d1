/*
 * Bans a player from a whole land, which covers all its areas, or from a single area, with an
 * optional silent flag. banPlayer checks role priority (only for PlayerUser issuers), tenancy, and
 * an existing ban. It then fires a cancellable ban event, performs the ban, and fires an untrust
 * event when the target had been trusted. Last, it handles an online target: it notifies them, may
 * teleport them to wilderness, and runs the configured "banned" commands. execute parses the
 * target and silent flag, validates the target, resolves the land or area through findTarget, and
 * marks it changed when banPlayer reports success.
 */
package me.selsarel.lands.command.land;

import java.util.UUID;

import me.selsarel.lands.utils.TeleportHelper;
import me.selsarel.lands.Lands;
import me.selsarel.lands.core.LandsLog;
import me.selsarel.lands.core.command.argument.flag.ClaimFlag;
import me.selsarel.lands.core.command.argument.flag.ClaimFlagRef;
import me.selsarel.lands.core.event.EventBus;
import me.selsarel.lands.api.events.LandBanPlayerEvent;
import me.selsarel.lands.api.events.LandUntrustPlayerEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.framework.exceptions.menu.UnhandledItemResponseException;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandData;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.command.map.user.PlayerUser;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.player.PlayerInfo;
import me.selsarel.lands.command.base.flagged.FlaggedSubCommand;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BanCommand extends FlaggedSubCommand {

    public BanCommand() {
        super("ban", true, me.selsarel.lands.api.flags.type.Flags.PLAYER_BAN,
                ClaimFlag.PLAYER);

        // The silent argument is optional, so its parse result may be null; execute reads it from
        // position 2.
        setFlagRefs(new ClaimFlagRef[]{new ClaimFlagRef(ClaimFlag.SILENT, "silent").setRequired(false)});
    }

    public static boolean banPlayer(LandData landData, PlayerLandData user, PlayerInfo target, boolean notifyTarget) {
        final boolean landLevel = landData instanceof ClaimedLand;
        final UUID targetUUID = target.getUuid();

        // Issuers that are not PlayerUser instances skip the role-priority and tenant check
        // entirely.
        if (user instanceof PlayerUser) {
            switch (landData.canEditPlayer(user, targetUUID, false)) {
                case FAILURE_ROLE_PRIORITY:
                    user.sendMessage("role.player." + (landLevel ? "land" : "area")
                            , new String[]{"{area}", "{land}", "{role}"},
                            new String[]{landData.getColorName(), landData.getOwnerLand().getColorName(), landData.getRole(targetUUID).getColorName()});
                    return false;
                case FAILURE_TENANT:
                    if (!(landData instanceof AbstractArea)) {
                        throw new IllegalStateException("Expected area");
                    }

                    user.sendMessage("rented.tenant", new String[]{"{area}", "{player}", "{cmd}"},
                            new String[]{landData.getColorName(), ((AbstractArea) landData).getTenantName(), "lands rent remove tenant"});
                    return false;
                case SUCCESS:
                    break;
                default:
                    throw new UnhandledItemResponseException();
            }
        }

        // check tenants
        if (landLevel) {
            // At land level, being the tenant of any sub-area blocks the ban. The issuer is
            // pointed to the rent removal command and told which area holds the rental.
            for (AbstractArea area : ((ClaimedLand) landData).getSubAreas()) {
                if (targetUUID.equals(area.getTenantUuid())) {
                    user.sendMessage("ban.land.tenant", new String[]{"{player}", "{area}", "{cmd}", "{land}"},
                            new String[]{LandsLog.getPlugin().getNameCache().getName(targetUUID), area.getColorName(), "lands rent remove tenant", landData.getColorName()});
                    return false;
                }
            }
        }

        // Banning an already banned player is refused before the event fires, so listeners never
        // see duplicate bans.
        if (landData.isBanned(targetUUID)) {
            user.sendMessage("ban." + (landLevel ? "land" : "area") + ".already", new String[]{"{player}", "{land}", "{area}"},
                    new String[]{target.getName(), landData.getOwnerLand().getColorName(), landData.getColorName()});
            return false;
        }

        if (EventBus.call(new LandBanPlayerEvent(landData.getOwnerLand(), landLevel ? null : (Area) landData,
                user.getUID(), targetUUID))) {
            return false;
        }

        // Read before the ban so that the untrust event fired later reflects whether the target
        // was trusted beforehand.
        final boolean isTrusted = landData.isTrusted(targetUUID);

        // start ban
        final boolean success;
        if (landData instanceof ClaimedLand) {
            success = ((ClaimedLand) landData).banFromAreas(targetUUID, user.getPlayer());
        } else {
            success = ((AbstractArea) landData).banFromArea(targetUUID, user.getPlayer());
        }

        // The success message is sent whatever the ban call returned; that boolean only becomes
        // the method's result.
        user.sendMessage("ban." + (landLevel ? "land" : "area") + ".success", new String[]{"{player}", "{land}", "{area}"},
                new String[]{target.getName(), landData.getOwnerLand().getColorName(), landData.getColorName()});

        if (isTrusted) {
            EventBus.call(new LandUntrustPlayerEvent(landData.getOwnerLand(), landData instanceof ClaimedLand ? null : (Area) landData
                    , user.getUID(), targetUUID, LandUntrustPlayerEvent.UntrustReason.BAN));
        }

        Player targetPlayer = Bukkit.getPlayer(targetUUID);

        // Only targets who are online and lack the LAND_ENTER bypass permission are notified,
        // moved, or given the "banned" commands.
        if (targetPlayer != null && !targetPlayer.hasPermission(Flags.LAND_ENTER.getBypassPermission())) {
            boolean inRegion = false;

            AbstractLandsStorage database = Lands.getPlugin().getDatabase();
            PlayerLandData targetPlayerLand = database.getPlayerOrDefault(targetPlayer);
            AbstractArea targetArea = database.getAreaAt(targetPlayer.getLocation());

            // At land level the target counts as inside if the area they stand in belongs to the
            // same land. At area level only that exact area counts.
            if (landLevel) {
                // check if area inside the land
                if (targetArea != null &&
                        landData.getOwnerLand().equals(targetArea.getOwnerLand())) {
                    inRegion = true;

                    // Silent mode only suppresses this message; the teleport and the configured
                    // commands still apply.
                    if (notifyTarget) {
                        targetPlayerLand.sendMessage("ban.land.target", new String[]{"{land}"},
                                new String[]{landData.getOwnerLand().getColorName()});
                    }
                }
            } else if (landData.equals(targetArea)) {
                inRegion = true;

                if (notifyTarget) {
                    targetPlayerLand.sendMessage("ban.area.target", new String[]{"{land}", "{area}"},
                            new String[]{landData.getOwnerLand().getColorName(), landData.getColorName()});
                }
            }

            // move the target away if it may no longer enter the area it stands in
            if (inRegion && !targetArea.canEnter(Lands.getPlugin().getDatabase().getPlayerOrDefault(targetPlayer), false)) {
                // Teleporting requires both that the target stands inside the banned region and
                // that canEnter now denies them.
                TeleportHelper.teleportToWildernessSearch(Lands.getPlugin().getDatabase().getPlayerOrDefault(targetPlayer)
                        , 0.0, null, true, false, false
                        , 0, true, true, null);
            }

            // Runs for every online target without the bypass, whether or not they were inside the
            // region.
            Lands.getPlugin().getConfiguration().executeCommands(targetPlayer, targetPlayer.getLocation(),
                    "banned");
        }

        return success;
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        PlayerInfo target;

        try {
            target = (PlayerInfo) parseArgument(sender, args, 0);
        } catch (InvalidInputException ex) {
            return false;
        }

        @Nullable
        Boolean silent;

        try {
            silent = (Boolean) parseArgument(sender, args, 2);
        } catch (InvalidInputException ex) {
            return false;
        }

        UUID targetUUID = target.getUuid();
        PlayerLandData user = LandPlayers.getLandPlayer(sender);

        // Passes true here, while the untrust path passes false to the same check.
        if (!checkTargetPlayer(user, targetUUID, me.selsarel.lands.api.flags.type.Flags.PLAYER_BAN, true)) {
            return false;
        }

        LandData landData = findTarget(user, args, me.selsarel.lands.api.flags.type.Flags.PLAYER_BAN);
        if (landData == null) return false;

        // An omitted silent flag (null) or false notifies the target; only an explicit true keeps
        // the ban silent.
        if (banPlayer(landData, user, target, silent == null || !silent)) {
            landData.setUserInteractionChange();
            return true;
        }

        return false;
    }
}
