package me.selsarel.lands.gui.area.members;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.gui.config.item.paginated.PaginatedItemConfig;
import me.selsarel.lands.framework.gui.config.menu.paginated.PaginatedMenuConfig;
import me.selsarel.lands.framework.gui.element.item.types.ButtonItem;
import me.selsarel.lands.framework.gui.element.item.types.PaginatedItem;
import me.selsarel.lands.framework.gui.element.item.types.PlayerHeadItem;
import me.selsarel.lands.framework.gui.menu.paginated.PaginatedMenu;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.player.PlayerInfo;
import me.selsarel.lands.teleport.ChatInputRequest;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.gui.playerinfo.PlayerInfoMenu;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.role.holder.RoleImpl;

import org.bukkit.event.inventory.ClickType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Paginated list of an area's trusted players. Loading, sizing, title and the trust button come
 * from MembersMenuBase; this class adds the mode toggle, the untrust button and the click handling
 * on each head.
 */
public class TrustedPlayersMenu extends PaginatedMenu {

    private final MembersMenuBase<PaginatedMenu, PaginatedMenuConfig, PaginatedItemConfig, PaginatedItem> membersMenu;

    public TrustedPlayersMenu(@NotNull PlayerContext landPlayer, @Nullable PlayerContext parent, @NotNull AbstractArea area) {
        super("area_players", landPlayer, parent);
        ClaimedLand land = area.getLand();
        // The module is assigned before init() so that load, getSize and populate, which all
        // delegate to it, find it set.
        this.membersMenu = new MembersMenuBase<>(this, land, land.getAreas(), area);

        init();
    }

    public static void openPlayer(@NotNull PlayerContext landPlayer, @NotNull ClaimedLand land, @NotNull UUID uuid) {
        // Player data loads asynchronously. The info menu is then opened through the scheduler
        // task bound to the viewer's entity, not on the thread that finished the load.
        Lands.getPlugin().getDatabase().loadPlayerData(uuid).thenAccept(playerData -> LandsLogger.getScheduler().runTaskAtEntity(landPlayer.getPlayer(), () -> new PlayerInfoMenu(landPlayer, playerData, land).open(), null));
    }

    @Override
    @NotNull
    public String getTitle() {
        return membersMenu.getTitle();
    }

    @Override
    protected void load() {
        membersMenu.load();
    }

    @Override
    protected int getSize() {
        return membersMenu.getSize();
    }

    @Override
    protected void populate() {
        membersMenu.populate();

        // Only the default area offers the toggle. It switches the list and every action between
        // the area alone and the whole land.
        if (membersMenu.area.isDefault()) {
            ButtonItem.add(this, "toggle", null,
                    new String[]{"{current}", "{area}"}, () -> new String[]{landPlayer.getMessages().getString("w" + (membersMenu.areaMode ? "yes" : "no")), membersMenu.area.getColorName()}, null, null, event -> {
                membersMenu.areaMode = !membersMenu.areaMode;
                // Reload so that players matches the new mode before the button returns true.
                load();
                return true;
            });
        }

        if (membersMenu.area.hasRoleFlag((PlayerLandData) landPlayer, Flags.PLAYER_UNTRUST, false)) {
            ButtonItem.addSimple(this, "untrust", event -> {
                LandsLogger.getInstance().getInputManager().request(landPlayer, ChatInputRequest.InputType.UUID, this, request -> {
                    UUID uuid = request.getUuid();
                    return MembersMenuBase.untrust(this, membersMenu.areaMode, membersMenu.area, uuid);
                });

                // False here because the untrust happens later, in the chat-input callback.
                return false;
            });
        }
    }

    @Override
    protected void onUpdate() {
        // Both the area and its land are marked as changed, since this menu can edit either one.
        membersMenu.area.setUserInteractionChange();
        membersMenu.land.setUserInteractionChange();
    }

    @Override
    protected void handleClick(int slot, int index) {
        // index comes from the paginated list, so it lies within players as of the last load().
        PlayerInfo info = membersMenu.players.get(index);

        PlayerHeadItem.place(this, membersMenu.areaMode ? "area" : "land", slot, info.getHead(),
                new String[]{"{role}", "{player}", "{support}"}, () -> new String[]{membersMenu.area.getRole(info.getUuid()).getColorName(), info.getName(),
                        LandsLogger.getInstance().getNumberFormatter().format(landPlayer.getPlayer(), membersMenu.area.getLand().getMemberData(info.getUuid()).getSupportClaims())
                }, "{areas}",
                () -> {
                    // Names of the areas the player is trusted in, cached per player
                    List<String> list = membersMenu.areaNamesCache.get(info.getUuid());

                    if (list == null) {
                        list = new ArrayList<>();

                        for (AbstractArea area : membersMenu.areas) {
                            if (area.isTrusted(info.getUuid())) {
                                list.add(area.getColorName());
                            }
                        }

                        membersMenu.areaNamesCache.put(info.getUuid(), ConfigUtil.formatList(landPlayer, list));
                    }

                    return list;
                },
                event -> {
                    UUID uuid = info.getUuid();
                    ClickType click = event.getClick();

                    // Shift clicks change roles only in area mode. In land mode they fall through
                    // to the drop and open handling below.
                    if (membersMenu.getAreaMode() && (click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT)) {
                        if (!membersMenu.area.isTrusted(uuid)) {
                            return false;
                        }

                        if (!membersMenu.canSetRole()) {
                            return false;
                        }

                        if (click == ClickType.SHIFT_LEFT) {
                            // Shift-left moves to the previous role and shift-right to the next. A
                            // null role (no such step) makes changeRole return false.
                            RoleImpl role = membersMenu.area.getRole(uuid).getPreviousRole(false);
                            return MembersMenuBase.changeRole(this, membersMenu.area, uuid, role);
                        } else {
                            RoleImpl role = membersMenu.area.getRole(uuid).getNextRole(false);
                            return MembersMenuBase.changeRole(this, membersMenu.area, uuid, role);
                        }
                    }

                    // The drop key untrusts from the area or from the whole land, depending on the
                    // mode.
                    if (click == ClickType.DROP) {
                        return MembersMenuBase.untrust(this, membersMenu.areaMode, membersMenu.area, uuid);
                    }

                    // Any other click opens the player info menu. It returns false because the
                    // menu opens only after the async load finishes.
                    openPlayer(landPlayer, membersMenu.area.getLand(), uuid);
                    return false;
                });
    }
}
