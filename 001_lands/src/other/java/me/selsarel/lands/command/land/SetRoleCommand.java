/*
 * Implements the "setrole" subcommand, which assigns a named role to a player in the sender's edit
 * land or in one of its areas. The constructor attaches a custom role argument. Its tab completion
 * resolves the land, or an area when the previous argument is not "*", and offers the roles that
 * getEditableRoles allows. Execution parses the target player, checks the setrole flag and the
 * edit land, and resolves the land or area. It then rejects missing, tenant and visitor roles,
 * role-weight failures and player-priority failures before trusting the player with the role.
 */
package me.selsarel.lands.command.land;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.command.base.flagged.FlaggedSubCommand;
import me.selsarel.lands.core.impl.data.RoleImpl;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandData;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.core.impl.role.BaseRole;
import me.selsarel.lands.framework.LandsLog;
import me.selsarel.lands.framework.command.base.CommandContext;
import me.selsarel.lands.framework.command.base.argument.Argument;
import me.selsarel.lands.framework.command.base.argument.ArgumentType;
import me.selsarel.lands.player.PlayerInfo;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.PlayerUntrustedException;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.framework.exceptions.menu.UnhandledItemResponseException;
import me.selsarel.lands.api.role.enums.EditPlayerResponse;
import me.selsarel.lands.api.role.enums.RoleType;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SetRoleCommand extends FlaggedSubCommand {

    public SetRoleCommand() {
        super("setrole", true, Flags.SETTING_EDIT_ROLE, true, ArgumentType.PLAYER);

        this.setArguments(new Argument[]{new Argument(new ArgumentType("role") {
            @Override
            public @Nullable List<String> tabComplete(@NotNull CommandContext context, @Nullable Player player, @NotNull String[] args, int pos, @NotNull String arg) {
                // Suggestions are given only for a player sender who has an edit land; every other
                // case returns null.
                if (player != null) {
                    PlayerLandData landPlayer = Lands.getPlugin().getDatabase().getPlayerLand(player);
                    ClaimedLand land = landPlayer.findEditLand(false);

                    if (land == null) return null;

                    // The argument just before the role decides where the roles come from. A name
                    // that land.parse cannot resolve yields no suggestions.
                    String type = args[pos - 1];
                    LandData data;

                    // "*" targets the land itself instead of one of its areas
                    if (type.equals("*")) {
                        data = land;
                    } else {
                        data = land.parse(type);

                        if (data == null) {
                            return null;
                        }
                    }

                    // The raw collection is read back as BaseRole. Each role contributes its
                    // command name, and the array is then filtered against the partial text in
                    // arg.
                    Collection list = getEditableRoles(data);
                    String[] complete = new String[list.size()];
                    int i = 0;
                    for (BaseRole role : (Collection<BaseRole>) list) {
                        complete[i++] = role.getCMDName();
                    }

                    return CommandContext.filter(arg, complete);
                }

                return null;
            }

            @Override
            public Object parse(@NotNull CommandContext context, @Nullable Player player, @NotNull String[] args, int pos, @NotNull String arg) {
                // Parsing always yields null, so execute reads the role name straight from args[2]
                // instead of using parseArgument.
                return null;
            }
        })});
    }

    /**
     * For a land, only special roles are kept. For an area, every role is kept. In both cases the
     * owner and visitor roles are dropped. Example: roles owner, visitor, two special roles and
     * one plain role give two entries on a land and three on an area.
     */
    public static List<RoleImpl> getEditableRoles(LandData data) {
        return (data instanceof ClaimedLand ? data.getRoles2().stream().filter(role -> role.isSpecialRole() && !role.isOwner() && role.getType() != RoleType.VISITOR) : data.getRoles2().stream().filter(role -> !role.isOwner() && role.getType() != RoleType.VISITOR)).collect(Collectors.toList());
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        UUID uuid;

        try {
            // Argument 0 is parsed as a player. An InvalidInputException ends the command with
            // false, and no further message is sent here.
            PlayerInfo info = (PlayerInfo) parseArgument(sender, args, 0);
            uuid = info.getUuid();
        } catch (InvalidInputException e) {
            return false;
        }

        PlayerLandData landPlayer = CommandHelper.getLandPlayer(sender);
        // The setrole flag is checked against the target uuid before any land or area is resolved.
        if (!checkFlag(landPlayer, uuid, Flags.PLAYER_SETROLE, true)) {
            return false;
        }

        // Stops when the sender has no configured edit land, before the target land or area is
        // looked up.
        if (landPlayer.getConfiguredEditLand() == null) {
            return false;
        }

        LandData data = findTargetLand(landPlayer, args, Flags.PLAYER_SETROLE);
        if (data == null) {
            return false;
        }

        // The role name comes from the raw third argument. A tenant role is reported as not
        // existing, so it cannot be assigned this way.
        RoleImpl role = data.getRoleByName(args[2]);
        if (role == null || role.getType() == RoleType.TENANT) {
            landPlayer.sendMessage("role.not-exist", new String[]{"{role}", "{land}", "{area}"}, new String[]{args[2], data.getOwnerLand().getColorName(), data.getArea().getColorName()});
            return false;
        }

        // A visitor role gets its own message, which names the target through the player cache.
        if (role.getType() == RoleType.VISITOR) {
            landPlayer.sendMessage("setrole.visitor", new String[]{"{player}"}, new String[]{LandsLog.getInstance().getPlayerCache().getNameByUuid(uuid)});
            return false;
        }

        boolean land = data instanceof ClaimedLand;
        // canEditRole decides whether the sender may hand out this role. Any answer other than
        // SUCCESS is reported as a weight message, keyed to land or area depending on whether data
        // is the land itself.
        EditPlayerResponse edit = data.canEditRole(landPlayer, role, false);
        if (edit != EditPlayerResponse.SUCCESS) {
            landPlayer.sendMessage("role.weight." + (land ? "land" : "area"), new String[]{"{area}", "{land}", "{role}"}, new String[]{data.getColorName(), data.getOwnerLand().getColorName(), role.getColorName()});
            return false;
        }

        // canEditPlayer decides whether the sender may change this target. A priority failure
        // names the target's current role, and a tenant failure points to the rent removal
        // command.
        switch (data.canEditPlayer(landPlayer, uuid, false)) {
            case FAILURE_ROLE_PRIORITY:
                landPlayer.sendMessage("role.player." + (land ? "land" : "area"), new String[]{"{area}", "{land}", "{role}"}, new String[]{data.getColorName(), data.getOwnerLand().getColorName(), data.getPlayerRole(uuid).getColorName()});
                return false;
            case FAILURE_TENANT:
                // A tenant failure is expected only on an area, because only AbstractArea exposes
                // getTenant. Any other data type is treated as an illegal state.
                if (!(data instanceof AbstractArea)) {
                    throw new IllegalStateException("Expected area");
                }

                landPlayer.sendMessage("rented.tenant", new String[]{"{area}", "{player}", "{cmd}"}, new String[]{data.getColorName(), ((AbstractArea) data).getTenant(), "lands rent remove tenant"});
                return false;
            case SUCCESS:
                try {
                    // trustPlayerWithRole can refuse with PlayerUntrustedException. The refusal
                    // message then uses args[0] as typed, not the cached player name.
                    data.trustPlayerWithRole(uuid, role.getRoleId());
                } catch (PlayerUntrustedException ignored) {
                    landPlayer.sendMessage("setrole." + (land ? "land" : "area") + ".untrusted", new String[]{"{player}", "{area}", "{land}"}, new String[]{args[0], data.getColorName(), data.getOwnerLand().getColorName()});
                    return false;
                }

                // Marks the interaction change only after the role was stored, and before the
                // success message is sent.
                data.setUserInteractionChange();
                landPlayer.sendMessage("setrole." + (land ? "land" : "area") + ".success", new String[]{"{player}", "{role}", "{area}", "{land}"}, new String[]{LandsLog.getInstance().getPlayerCache().getNameByUuid(uuid), role.getColorName(), data.getColorName(), data.getOwnerLand().getColorName()});
                return true;
        }

        // Reached only for an EditPlayerResponse value the switch does not handle.
        throw new UnhandledItemResponseException();
    }
}
