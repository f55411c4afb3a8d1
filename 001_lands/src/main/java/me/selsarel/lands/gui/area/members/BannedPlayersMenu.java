/*
 * A paginated menu that lists players banned from one area or from the whole land, sorted by name,
 * and lets the viewer ban or unban them. load() fills bannedPlayers from the area's or the land's
 * ban list, depending on areaOnly. getSize() and handleClick() read that list, and populate() adds
 * the toggle, ban and unban buttons. Ban and unban ask for a player through chat input. On success
 * they edit the list in place, drop that player's cached area names and refresh. The constructor
 * sets every field before calling init(), so any overridden method that init() reaches sees them
 * set.
 */
package me.selsarel.lands.gui.area.members;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.command.land.BanCommand;
import me.selsarel.lands.command.land.UnbanCommand;
import me.selsarel.lands.framework.LandsLog;
import me.selsarel.lands.framework.data.LandDataAccess;
import me.selsarel.lands.framework.gui.config.menu.paginated.PaginatedMenuConfig;
import me.selsarel.lands.framework.gui.element.item.types.ButtonItem;
import me.selsarel.lands.framework.gui.element.item.types.PlayerHeadItem;
import me.selsarel.lands.framework.gui.menu.paginated.PaginatedMenu;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.player.PlayerInfo;
import me.selsarel.lands.teleport.ChatInputRequest;
import me.selsarel.lands.framework.text.ColorUtil;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BannedPlayersMenu extends PaginatedMenu {

    /**
     * Target of ban and unban when areaOnly is false.
     */
    private final ClaimedLand land;
    /**
     * The land's areas, taken once in the constructor; the head lore scans them to find where a
     * player is banned.
     */
    private final Collection<AbstractArea> areas;
    private final AbstractArea area;
    /**
     * Area names per player. The head lore fills it on first use, and a ban or unban from this
     * menu clears that player's entry.
     */
    private final Map<UUID, List<String>> areaNamesCache = new HashMap<>();
    /**
     * Replaced on every load(), and also edited in place by ban and unban so the page shows the
     * change without a reload.
     */
    private List<PlayerInfo> bannedPlayers = new ArrayList<>();
    /**
     * True means the list and actions cover this area only, false means the whole land; only the
     * default area shows the toggle, so elsewhere it stays true.
     */
    private boolean areaOnly = true;

    public BannedPlayersMenu(@NotNull PlayerContext landPlayer, @Nullable PlayerContext parent, @NotNull AbstractArea area) {
        super("area_banned", landPlayer, parent);
        this.land = area.getLand();
        this.areas = land.getAreas();
        this.area = area;

        init();
    }

    @Override
    @NotNull
    public String getTitle() {
        return StringUtils.replace(((PaginatedMenuConfig) description).title, "{area}", area.getColorName());
    }

    @Override
    protected void load() {
        final LandDataAccess access = LandsLog.getInstance().getDataAccess();
        // Each banned UUID is turned into its PlayerInfo through the data access, taken from the
        // area's ban list or the land-wide one.
        this.bannedPlayers = (areaOnly ? area.getBannedPlayers() : land.getAllBannedPlayers()).stream().map(access::getPlayerInfo).collect(Collectors.toList());
        // The name order fixes the page order, and handleClick indexes into this sorted list.
        this.bannedPlayers.sort(Comparator.comparing(PlayerInfo::getName));
    }

    @Override
    protected int getSize() {
        return bannedPlayers.size();
    }

    @Override
    protected void populate() {
        if (area.isDefault()) {
            // The {current} and {area} placeholders are computed when the item is drawn, so they
            // follow the current areaOnly value.
            ButtonItem.add(this, "toggle", null,
                    new String[]{"{current}", "{area}"}, () -> new String[]{landPlayer.getMessages().getString("w" + (areaOnly ? "yes" : "no")), area.getColorName()}, null, null, event -> {
                areaOnly = !areaOnly;
                // Only the source list is rebuilt; areaNamesCache stays valid because it lists
                // areas independently of the mode.
                load();
                return true;
            });
        }

        // The ban and unban buttons both need the viewer's role in this area to have PLAYER_BAN.
        if (area.hasRoleFlag((PlayerLandData) landPlayer, Flags.PLAYER_BAN, false)) {
            ButtonItem.addSimple(this, "ban", event -> {
                // The callback receives the player chosen through chat; the click handler itself
                // returns false without waiting for it.
                LandsLog.getInstance().getInputManager().request(landPlayer, ChatInputRequest.InputType.PLAYER_DATA, this, request -> {
                    PlayerInfo target = (PlayerInfo) request.getValue();

                    // The ban applies to this area or the whole land, per areaOnly; on success the
                    // player is appended unsorted and their cached area names are dropped, since
                    // that set just changed.
                    if (BanCommand.banPlayer(areaOnly ? area : land, (PlayerLandData) landPlayer, target, true)) {
                        bannedPlayers.add(target);
                        areaNamesCache.remove(target.getUuid());
                        refresh();
                        return true;
                    }

                    return false;
                });

                return false;
            });
        }

        if (area.hasRoleFlag((PlayerLandData) landPlayer, Flags.PLAYER_BAN, false)) {
            ButtonItem.addSimple(this, "unban", event -> {
                LandsLog.getInstance().getInputManager().request(landPlayer, ChatInputRequest.InputType.PLAYER_DATA, this, request -> {
                    PlayerInfo target = (PlayerInfo) request.getValue();

                    // Unban targets the same area-or-land choice, and on success removes the
                    // player from the shown list.
                    if (UnbanCommand.unban(areaOnly ? area : land, (PlayerLandData) landPlayer, target)) {
                        bannedPlayers.remove(target);
                        areaNamesCache.remove(target.getUuid());
                        refresh();
                        return true;
                    }

                    return false;
                });

                return false;
            });
        }
    }

    @Override
    protected void handleClick(int slot, int index) {
        // index points into the name-sorted bannedPlayers as of the last load or edit.
        PlayerInfo info = bannedPlayers.get(index);

        // The item config key follows the mode, and {areas} is filled lazily from the cache below.
        PlayerHeadItem.place(this, areaOnly ? "area" : "all", slot, info.getHead(),
                new String[]{"{player}"}, () -> new String[]{info.getName()}, "{areas}",
                () -> {
                    // Names of the areas the player is banned from, cached per player
                    List<String> list = areaNamesCache.get(info.getUuid());

                    if (list == null) {
                        list = new ArrayList<>();

                        // Every area of the land is checked, not just this one; a player banned in
                        // 2 of 5 areas gets those 2 names.
                        for (AbstractArea otherArea : areas) {
                            if (otherArea.isBanned(info.getUuid())) {
                                list.add(otherArea.getName());
                            }
                        }

                        // The formatted list is what gets cached, so later draws skip both the
                        // scan and the formatting.
                        list = ColorUtil.formatList(landPlayer, list);
                        areaNamesCache.put(info.getUuid(), list);
                    }

                    return list;
                },
                event -> {
                    // Clicking a head opens that player's info menu for the viewer, scoped to this
                    // land.
                    TrustedPlayersMenu.openPlayer(landPlayer, area.getLand(), info.getUuid());

                    return false;
                });
    }

    @Override
    protected void onUpdate() {
        // Any update in this menu is reported to the area as a user-interaction change.
        area.setUserInteractionChange();
    }

}
