/*
 * An inventory menu that lists the trusted members of an area, or of its land through the default
 * area. State, loading, the title and the trust button are delegated to a MembersMenuBase created
 * in area mode. The menu itself adds a mode toggle, an untrust button and a head per member. Shift
 * clicks on a head step the member's role, the drop key untrusts them, and any other click opens
 * their info menu. Closing the menu marks both the area and the land as changed.
 */
package me.selsarel.lands.gui.area.members;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.item.setting.impl.FlagSettingImpl;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.gui.player.PlayerInfoMenu;
import me.selsarel.lands.player.CachedPlayer;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.role.impl.AbstractRole;
import me.selsarel.lands.teleport.ChatInput;
import me.selsarel.lands.teleport.ChatInputRequest;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrustedPlayersMenu extends FlagMenu implements AreaHolder {

    /**
     * Created with areaMode true; the toggle below flips that flag on this shared object.
     */
    private final MembersMenuBase<FlagMenu, AreaInfo, FlagValue, FlagSettingImpl> membersMenu;

    public TrustedPlayersMenu(@NotNull AreaFilter landPlayer, @Nullable AreaFilter parent, @NotNull AbstractArea area) {
        super("area_players", landPlayer, parent);
        // The module is assigned before init() so that load, getItemCount and addButtons, which
        // all delegate to it, find it set.
        this.membersMenu = new MembersMenuBase<>(this, area, true);

        init();
    }

    /**
     * Opens the info menu of the player for the viewer, once the player's data is loaded. With a
     * land, the menu also shows the player's areas there.
     */
    public static void openPlayer(@NotNull AreaFilter landPlayer, @Nullable ClaimedLand land, @NotNull UUID uuid) {
        // Player data loads asynchronously; the info menu opens on the scheduler at the viewer's
        // entity, and nothing opens if the viewer is offline or the data is not a LandPlayerBase.
        Lands.getPlugin().getDatabase().getOfflinePlayerAsync(uuid).thenAccept(playerData -> {
            Player player = landPlayer.getPlayer();

            if (player != null && playerData instanceof LandPlayerBase target) {
                LandsLogger.getScheduler().runTaskAtEntity(player, () -> new PlayerInfoMenu(landPlayer, target, land).open(), null);
            }
        });
    }

    @Override
    public boolean accepts(@NotNull AbstractArea area) {
        return membersMenu.accepts(area);
    }

    @Override
    @NotNull
    public AbstractArea getOwner() {
        return membersMenu.getOwner();
    }

    @Override
    @NotNull
    public String getTitle() {
        return membersMenu.getTitle();
    }

    @Override
    protected void loadItems() {
        membersMenu.loadItems();
    }

    @Override
    protected int getItemCount() {
        return membersMenu.getItemCount();
    }

    @Override
    protected void addButtons() {
        membersMenu.addButtons();

        // The toggle appears only for the default area; flipping areaMode and reloading switches
        // the list between the area's members and the land's, via getTarget.
        if (membersMenu.area.isDefault()) {
            GuiItemHelper.addItem(this, "toggle", null,
                    new String[]{"{current}", "{area}"}, () -> new String[]{getMessages().getString("w" + (membersMenu.areaMode ? "yes" : "no")), membersMenu.area.getColorName()}, null, null, event -> {
                membersMenu.areaMode = !membersMenu.areaMode;
                loadItems();
                return true;
            });
        }

        // Needs PLAYER_UNTRUST; the UUID typed in chat is untrusted under the current mode, and
        // untrust's result becomes the callback's return value.
        if (membersMenu.area.hasRoleFlag((LandPlayerBase) viewer, Flags.PLAYER_UNTRUST, false)) {
            GuiItemHelper.addItem(this, "untrust", event -> {
                ChatInput.request(viewer, ChatInputRequest.InputType.UUID, this, request -> {
                    UUID uuid = request.getUuid();
                    return MembersMenuBase.untrust(this, membersMenu.areaMode, membersMenu.area, uuid);
                });

                return false;
            });
        }
    }

    @Override
    protected void onClose() {
        // Both are marked, so edits made in either mode are covered.
        markChanged(membersMenu.area);
        markChanged(membersMenu.land);
    }

    @Nullable
    private static AbstractRole nextRole(@NotNull AbstractArea area, @NotNull AbstractRole role, boolean higher) {
        try {
            return area.findNextRole(role, higher, false, true);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    protected void addEntry(int slot, int index) {
        // index comes from the paginated list, so it lies within players as of the last load.
        CachedPlayer info = membersMenu.players.get(index);

        // The item config key follows the mode; {support} comes from the land's trusted-player
        // entry for this member.
        GuiItemHelper.addItem(this, membersMenu.areaMode ? "area" : "land", slot, info.getHead(),
                new String[]{"{role}", "{player}", "{support}"}, () -> new String[]{membersMenu.area.getRole(info.getUuid()).getColorName(), info.getName(),
                        NumberFormatter.format(membersMenu.area.getLand().getTrustedPlayer0(info.getUuid()).getSupportClaims())
                }, "{areas}",
                () -> {
                    // Names of the areas the player is trusted in, cached per player
                    List<String> list = membersMenu.areaNamesCache.get(info.getUuid());

                    if (list == null) {
                        list = new ArrayList<>();

                        // Only areas where the member is trusted are collected; the raw names are
                        // cached, and formatting runs again on every call.
                        for (AbstractArea area : membersMenu.areas) {
                            if (area.isTrusted(info.getUuid())) {
                                list.add(area.getColorName());
                            }
                        }

                        membersMenu.areaNamesCache.put(info.getUuid(), list);
                    }

                    return ConfigUtil.formatList(viewer, list);
                },
                event -> {
                    UUID uuid = info.getUuid();
                    ClickType click = event.getClick();

                    // Role stepping works only in area mode; in land mode, shift clicks fall
                    // through to opening the player's info.
                    if (membersMenu.getAreaMode() && (click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT)) {
                        // A head for someone not trusted in this area is ignored for role changes.
                        if (!membersMenu.area.isTrusted(uuid)) {
                            return false;
                        }

                        if (!membersMenu.canSetRole()) {
                            return false;
                        }

                        // Shift-left moves to the previous (lower) role and shift-right to the
                        // next one. A null role (no such step) makes changeRole return false.
                        AbstractRole role = nextRole(membersMenu.area, membersMenu.area.getRole(uuid), click == ClickType.SHIFT_RIGHT);
                        return MembersMenuBase.changeRole(this, membersMenu.area, uuid, role);
                    }

                    // The drop key untrusts the player under the current mode, the same as the
                    // untrust button.
                    if (click == ClickType.DROP) {
                        return MembersMenuBase.untrust(this, membersMenu.areaMode, membersMenu.area, uuid);
                    }

                    // Any other click opens the player's info menu, scoped to this area's land.
                    openPlayer(viewer, membersMenu.area.getLand(), uuid);
                    return false;
                });
    }
}
