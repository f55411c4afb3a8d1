/*
 * Holds the state and actions shared by member menus, wrapping the FlagHolder menu passed to the
 * constructor. It keeps the current area, its land and areas, the loaded members and the area/land
 * mode. The owning menu delegates accepts, loadItems, getItemCount, getTitle and addButtons to it,
 * and loadItems must run before getItemCount reads players. The static untrust, changeRole and
 * checkEditPermission take the menu as a parameter, report failures through MessageSender or the
 * viewer, and refresh the menu on success.
 */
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
import me.selsarel.lands.command.land.UntrustPlayerCommand;
import me.selsarel.lands.command.land.UntrustPlayerCommand.UntrustResult;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.holder.FlagHolderMenu;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.framework.gui.model.state.FlagState;
import me.selsarel.lands.framework.message.sender.MessageSender;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.player.CachedPlayer;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.role.impl.AbstractRole;
import me.selsarel.lands.teleport.ChatInput;
import me.selsarel.lands.teleport.ChatInputRequest;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.util.PlayerSorter;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared state and logic for member menus, usable by any menu type (inventory menu or form)
 * through its generic parameters. areaMode decides whether the list and actions target the area
 * itself or its land.
 */
public class MembersMenuBase<M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> extends FlagHolderMenu<M, S, V, T> implements AreaHolder {

    /**
     * land and areas are reset by accepts together with area, so they always belong to the current
     * area.
     */
    public ClaimedLand land;
    public Collection<AbstractArea> areas;
    /**
     * Formatted area names per player, cleared when the menu is given another area.
     */
    public final Map<UUID, List<String>> areaNamesCache = new HashMap<>();
    public AbstractArea area;
    /**
     * Stays null until loadItems runs, so getItemCount depends on loadItems having been called
     * first.
     */
    public List<CachedPlayer> players;
    /**
     * Public and flipped directly by the owning menu's toggle; getTarget and the untrust calls
     * read it at the moment they run.
     */
    public boolean areaMode;

    public MembersMenuBase(@NotNull M menu, @NotNull AbstractArea area, boolean areaMode) {
        super(menu);
        this.areaMode = areaMode;
        // accepts sets area, land and areas, so the object is usable as soon as the constructor
        // returns.
        accepts(area);
    }

    @Override
    public boolean accepts(@NotNull AbstractArea area) {
        this.area = area;
        this.land = area.getLand();
        this.areas = land.getAreas();
        // The cached names belong to the previous area's land, so they are cleared; the method
        // always returns true.
        this.areaNamesCache.clear();
        return true;
    }

    @Override
    @NotNull
    public AbstractArea getOwner() {
        return area;
    }

    /** The area in area mode, otherwise its land (whose members are those of the default area). */
    @NotNull
    public LandHolder getTarget() {
        return areaMode ? area : land.defaultArea();
    }

    public static boolean untrust(@NotNull FlagHolder<?, ?, ?, ?> menu, boolean areaMode, @NotNull AbstractArea area, @NotNull UUID uuid) {
        // Same choice as getTarget, recomputed here because the method is static and takes the
        // mode as a parameter.
        LandHolder data = areaMode ? area : area.getLand().defaultArea();
        UntrustResult result = UntrustPlayerCommand.tryUntrust(data, (LandPlayerBase) menu.viewer, uuid);

        switch (result) {
            // Covers every result not listed below, such as FAILURE_OWNER and FAILURE_TENANT;
            // {cmd} is set only for those two and is null otherwise.
            default:
                MessageSender.send(menu, "player.untrust", result.toString(),
                        new String[]{"{area}", "{player}", "{role}", "{cmd}", "{tenant}"}, () ->
                                new String[]{area.getColorName(), LandsLogger.getInstance().getNameCache().getName(uuid), data.getMemberOf(uuid).getColorName(), result == UntrustResult.FAILURE_OWNER ? "lands setowner" : result == UntrustResult.FAILURE_TENANT ? "lands rent remove tenant" : null, area.getTenantName()
                        }, null, null);
                break;
            case FAILURE_SELF:
                // Untrusting yourself is refused, and the message points to the leave command.
                MessageSender.send(menu, "player.untrust", result.toString(), new String[]{"{cmd}"}, () -> new String[]{"lands leave"}, null, null);
                break;
            case SUCCESS_UNTRUSTED:
                // This is the only path that refreshes the menu and returns true.
                menu.refresh();
                return true;
            case SUCCESS_INVITE_REVOKED:
                // A revoked invite sends nothing from here and returns false.
                break;
            case FAILURE_ALREADY_LAND:
            case FAILURE_ALREADY_AREA:
                // The player is already not a member; the message key picks "area" or "land", and
                // {land} is the target's parent.
                menu.viewer.sendMessage("untrust." + (result == UntrustResult.FAILURE_ALREADY_AREA ? "area" : "land") + ".already",
                        new String[]{"{player}", "{area}", "{land}"}, new String[]{LandsLogger.getInstance().getNameCache().getName(uuid),
                                data.getColorName(), data.getParent().getColorName()
                        });
        }

        return false;
    }

    @Override
    public void loadItems() {
        // Members of the current target are fetched in sorted order, and that list is then passed
        // to sortByPriority for the target.
        players = PlayerSorter.getSortedEntries(getTarget());
        PlayerSorter.sortByPriority(getTarget(), players);
    }

    @Override
    @NotNull
    public String getTitle() {
        return StringUtils.replace(super.getTitle(), "{area}", area.getColorName());
    }

    @Override
    public int getItemCount() {
        return players.size();
    }

    @Override
    public void addButtons() {
        M menu = holder;

        // The trust button needs PLAYER_TRUST; its lore shows the land's member count and its
        // formatted maximum.
        if (area.hasRoleFlag((LandPlayerBase) menu.viewer, Flags.PLAYER_TRUST, false)) {
            MessageSender.addItem(menu, "trust", null,
                    new String[]{"{players}", "{max}"}, () -> new String[]{String.valueOf(area.getLand().getMembersAmount()),
                            NumberFormatter.format(area.getLand().getMaxMembers())}, null, null, () -> {

                        // The answer is a UUID, and getTarget() is evaluated when it arrives, so
                        // the mode at that moment decides where the player is trusted.
                        ChatInput.request(menu.viewer, ChatInputRequest.InputType.UUID, menu, request -> {
                            UUID uuid = request.getUuid();

                            // trust completes asynchronously; the menu refreshes only when the
                            // result is SUCCESS_TRUSTED or SUCCESS_INVITED.
                            TrustCommand.trust((LandPlayerBase) menu.viewer, uuid, getTarget()).thenAccept(result -> {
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

    public static boolean changeRole(@NotNull FlagHolder<?, ?, ?, ?> menu, @NotNull AbstractArea area, @NotNull UUID uuid, @Nullable AbstractRole role) {
        // A null role, meaning no role to step to, returns false at once with no message.
        if (role == null) {
            return false;
        } else if (!checkEditPermission(menu, area, role, uuid)) {
            return false;
        }

        try {
            // This runs only after all three permission checks pass. Exceptions from setRole2 are
            // ignored, so the result stays true once the checks pass.
            area.setRole2(uuid, role, false);
            // The area is marked changed and the menu redrawn only after setRole2 returns
            // normally.
            menu.markChanged(area);
            menu.refresh();
        } catch (PlayerUntrustedException | IllegalArgumentException ignored) {
        }

        return true;
    }

    public static boolean checkEditPermission(@NotNull FlagHolder<?, ?, ?, ?> menu, @NotNull AbstractArea area, AbstractRole role, @NotNull UUID uuid) {
        // The three checks run in order and the first to fail sends its message and stops; a
        // tenant target, for example, ends here before any priority check.
        if (area.getRole(uuid).getType() == RoleType.TENANT) {
            MessageSender.send(menu, "role", "failure_tenant",
                    new String[]{"{tenant}", "{cmd}"}, () -> new String[]{LandsLogger.getInstance().getNameCache().getName(uuid), "lands rent remove tenant"}, null, null);

            return false;
        }

        // The viewer must be allowed to edit this target player in the area.
        if (area.checkEditPlayer((LandPlayerBase) menu.viewer, uuid, false) != EditPlayerResponse.SUCCESS) {
            MessageSender.send(menu, "role", "failure_edit_player_area",
                    new String[]{"{role}", "{bypass}"}, () -> new String[]{area.getRole(uuid).getColorName(), "lands.bypass.priority"}, null, null);

            return false;
        }

        // The viewer must also be allowed to assign the requested role.
        if (area.checkEditRole((LandPlayerBase) menu.viewer, role, false) != EditPlayerResponse.SUCCESS) {
            MessageSender.send(menu, "role", "failure_priority",
                    new String[]{"{role}", "{bypass}"}, () -> new String[]{role.getColorName(), "lands.bypass.priority"}, null, null);

            return false;
        }

        return true;
    }

    public boolean canSetRole() {
        // Uses the wrapped menu's viewer and sends failure_setrole when the PLAYER_SETROLE flag is
        // missing.
        if (!area.hasRoleFlag((LandPlayerBase) holder.viewer, Flags.PLAYER_SETROLE, false)) {
            MessageSender.send(holder, "role", "failure_setrole", null, null, null, null);

            return false;
        }

        return true;
    }

    public boolean getAreaMode() {
        return areaMode;
    }
}
