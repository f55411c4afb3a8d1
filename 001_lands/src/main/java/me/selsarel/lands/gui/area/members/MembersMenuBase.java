package me.selsarel.lands.gui.area.members;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.PlayerUntrustedException;
import me.selsarel.lands.api.role.enums.EditPlayerResponse;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.api.utils.TrustResult;
import me.selsarel.lands.command.land.TrustCommand;
import me.selsarel.lands.command.land.UntrustCommand;
import me.selsarel.lands.command.land.UntrustCommand.UntrustResult;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.gui.config.item.ItemConfig;
import me.selsarel.lands.framework.gui.config.menu.MenuConfig;
import me.selsarel.lands.framework.gui.element.item.MenuItem;
import me.selsarel.lands.framework.gui.menu.Menu;
import me.selsarel.lands.framework.gui.menu.MenuModule;
import me.selsarel.lands.player.PlayerInfo;
import me.selsarel.lands.teleport.ChatInputRequest;
import me.selsarel.lands.framework.utils.gui.GuiUtils;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandData;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.role.holder.RoleImpl;
import me.selsarel.lands.utils.LandSorter;

import org.apache.commons.lang.StringUtils;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared state and logic for member menus, usable by any Menu type through its generic parameters.
 * areaMode decides whether the list and actions target the area itself or its land.
 */
public class MembersMenuBase<M extends Menu<M, S, V, T>, S extends MenuConfig<V, T>, V extends ItemConfig, T extends MenuItem<V>> extends MenuModule<M, S, V, T> {

    public final ClaimedLand land;
    public final Collection<AbstractArea> areas;
    /**
     * Formatted area names per player. Nothing here clears it, so entries live as long as the
     * module.
     */
    public final Map<UUID, List<String>> areaNamesCache = new HashMap<>();
    public final AbstractArea area;
    public List<PlayerInfo> players;
    public boolean areaMode = true;

    public MembersMenuBase(@NotNull M menu, @NotNull ClaimedLand land, @NotNull Collection<AbstractArea> areas, @NotNull AbstractArea area) {
        super(menu);
        this.land = land;
        this.areas = areas;
        this.area = area;
    }

    public static <M extends Menu<M, S, V, T>, S extends MenuConfig<V, T>, V extends ItemConfig, T extends MenuItem<V>> boolean untrust(@NotNull M menu, boolean areaMode, @NotNull AbstractArea area, @NotNull UUID uuid) {
        // In area mode the area itself is the target; otherwise its land is.
        LandData data = areaMode ? area : area.getLand();
        UntrustResult result = UntrustCommand.attemptUntrust(data, (PlayerLandData) menu.landPlayer, uuid);

        switch (result) {
            // Covers the remaining failures. {cmd} is filled only for owner and tenant failures
            // and names the command that resolves them; otherwise it is null.
            default:
                GuiUtils.showResult(menu, "player.untrust", result.toString(),
                        new String[]{"{area}", "{player}", "{role}", "{cmd}", "{tenant}"}, () ->
                                new String[]{area.getColorName(), LandsLogger.getInstance().getDataAccess().getName(uuid), data.getRole(uuid).getColorName(), result == UntrustResult.FAILURE_OWNER ? "lands setowner" : result == UntrustResult.FAILURE_TENANT ? "lands rent remove tenant" : null, area.getTenantName()
                        }, null, null);
                break;
            case FAILURE_SELF:
                // Untrusting oneself is refused, and the message points to the leave command
                // instead.
                GuiUtils.showResult(menu, "player.untrust", result.toString(), new String[]{"{cmd}"}, () -> new String[]{"lands leave"}, null, null);
                break;
            case SUCCESS_UNTRUSTED:
                menu.refresh();
                // This is the only outcome that returns true. The refresh drops the removed player
                // from the list.
                return true;
            case SUCCESS_INVITE_REVOKED:
                // A revoked invite shows no message and returns false.
                break;
            case FAILURE_ALREADY_LAND:
            case FAILURE_ALREADY_AREA:
                menu.landPlayer.sendMessage("untrust." + (result == UntrustResult.FAILURE_ALREADY_AREA ? "area" : "land") + ".already",
                        new String[]{"{player}", "{area}", "{land}"}, new String[]{LandsLogger.getInstance().getDataAccess().getName(uuid),
                                data.getColorName(), data.getLand().getColorName()
                        });


        }

        return false;
    }

    @Override
    public void load() {
        // The list is built from the current target, then reordered by role priority on that same
        // target.
        players = LandSorter.getSortedLands(areaMode ? area : land);
        LandSorter.sortByPriority(areaMode ? area : land, players);
    }

    @Override
    @NotNull
    public String getTitle() {
        return StringUtils.replace(menu.getConfig().title, "{area}", area.getColorName());
    }

    @Override
    public int getSize() {
        return players.size();
    }

    @Override
    public void populate() {
        Player player = menu.landPlayer.getPlayer();

        if (area.hasRoleFlag((PlayerLandData) menu.landPlayer, Flags.PLAYER_TRUST, false)) {
            GuiUtils.addButton(menu, "trust", null,
                    new String[]{"{players}", "{max}"}, () -> new String[]{String.valueOf(area.getLand().getMembersAmount()),
                            LandsLogger.getInstance().getNumberFormatter().format(player, area.getLand().getMaxMembers())}, null, null, () -> {

                        LandsLogger.getInstance().getInputManager().request(LandsLogger.getInstance().getPlayerManager().getContext(player), ChatInputRequest.InputType.UUID, menu, request -> {
                            UUID uuid = request.getUuid();

                            // Trust completes asynchronously, and the menu refreshes only when the
                            // player was trusted or invited. The input callback returns false at
                            // once, before the result is known.
                            TrustCommand.trust((PlayerLandData) menu.landPlayer, uuid, areaMode ? area : land).thenAccept(result -> {
                                if (result == TrustResult.SUCCESS_TRUSTED || result == TrustResult.SUCCESS_INVITED) {
                                    menu.refresh();
                                }
                            });

                            return false;
                        });

                        return false;
                    });
        }
    }

    public static <M extends Menu<M, S, V, T>, S extends MenuConfig<V, T>, V extends ItemConfig, T extends MenuItem<V>> boolean changeRole(@NotNull M menu, @NotNull AbstractArea area, @NotNull UUID uuid, @Nullable RoleImpl role) {
        // A null role means there is no previous or next role, so nothing changes.
        if (role == null) {
            return false;
        } else if (!checkEditPermission(menu, area, role, uuid)) {
            return false;
        }

        try {
            // This runs only after all three permission checks pass. Exceptions from setRole are
            // ignored, so the result stays true once the checks pass.
            area.setRole(uuid, role, false);
            menu.refresh();
        } catch (PlayerUntrustedException | IllegalArgumentException ignored) {
        }

        return true;
    }

    public static <M extends Menu<M, S, V, T>, S extends MenuConfig<V, T>, V extends ItemConfig, T extends MenuItem<V>> boolean checkEditPermission(@NotNull M menu, @NotNull AbstractArea area, RoleImpl role, @NotNull UUID uuid) {
        // A tenant's role cannot be changed here. The message points to the rent command that
        // removes the tenant.
        if (area.getRole(uuid).getType() == RoleType.TENANT) {
            GuiUtils.showResult(menu, "role", "failure_tenant",
                    new String[]{"{tenant}", "{cmd}"}, () -> new String[]{LandsLogger.getInstance().getDataAccess().getName(uuid), "lands rent remove tenant"}, null, null);

            return false;
        }

        // The viewer must be able to edit the target's current role and then the requested role.
        // Each failure shows its own message naming the bypass permission.
        if (area.canEdit((PlayerLandData) menu.landPlayer, area.getRole(uuid), false) != EditPlayerResponse.SUCCESS) {
            GuiUtils.showResult(menu, "role", "failure_edit_player_area",
                    new String[]{"{role}", "{bypass}"}, () -> new String[]{area.getRole(uuid).getColorName(), "lands.bypass.priority"}, null, null);

            return false;
        }

        if (area.canEdit((PlayerLandData) menu.landPlayer, role, false) != EditPlayerResponse.SUCCESS) {
            GuiUtils.showResult(menu, "role", "failure_priority",
                    new String[]{"{role}", "{bypass}"}, () -> new String[]{role.getColorName(), "lands.bypass.priority"}, null, null);

            return false;
        }

        return true;
    }

    public boolean canSetRole() {
        // Needs the PLAYER_SETROLE flag in this area and shows a message when it is missing.
        if (!area.hasRoleFlag((PlayerLandData) menu.landPlayer, Flags.PLAYER_SETROLE, false)) {
            GuiUtils.showResult(menu, "role", "failure_setrole", null, null, null, null);

            return false;
        }

        return true;
    }

    public boolean getAreaMode() {
        return areaMode;
    }
}
