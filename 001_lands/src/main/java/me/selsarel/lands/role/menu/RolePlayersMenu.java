/*
 * Lists the members of one role as player heads, sorted by name. Each head shows the player's name
 * and a support figure. loadItems turns member IDs into PlayerInfo entries through the player
 * cache and keeps the sorted list, and getItemCount and addEntry both read that list.
 */
package me.selsarel.lands.role.menu;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.util.LimitFormat;
import me.selsarel.lands.core.LandsCore;
import me.selsarel.lands.core.user.MenuUser;
import me.selsarel.lands.player.PlayerInfo;
import me.selsarel.lands.core.cache.PlayerInfoCache;
import me.selsarel.lands.core.inventory.item.action.types.MenuItems;
import me.selsarel.lands.core.inventory.menu.paged.ListMenu;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.data.land.area.Area;
import me.selsarel.lands.data.land.role.BaseRole;
import me.selsarel.lands.role.holder.RoleHolder;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class RolePlayersMenu extends ListMenu {

    protected final RoleHolder land;
    protected final BaseRole role;
    protected List<PlayerInfo> players;

    public RolePlayersMenu(MenuUser previous, MenuUser admin, BaseRole role) {
        super("role_players", previous, admin);
        // The holder is taken from the role, so it is always the holder the role belongs to.
        this.land = role.getHolder();
        this.role = role;

        initialize();
    }

    @Override
    @NotNull
    public String getTitle() {
        return StringUtils.replace(description.text, "{role}", role.getColorName());
    }

    @Override
    protected void loadItems() {
        PlayerInfoCache players = LandsCore.getInstance().getPlayers();
        // Comparator.comparing uses natural String order, so the sort is case-sensitive and
        // uppercase names come before lowercase ones.
        this.players = role.getMembers().stream().map(players::getPlayerInfo).sorted(Comparator.comparing(PlayerInfo::getName)).collect(Collectors.toList());
    }

    @Override
    protected int getItemCount() {
        return players.size();
    }

    @Override
    protected void addExtraButtons() {
        //NOTHING TODO
    }

    @Override
    protected void addEntry(int slot, int position) {
        PlayerInfo info = players.get(position);

        // Owner-role members always show "0". For everyone else the holder is cast to Area, the
        // member's entry in the parent land is looked up by UUID, and its support claims are
        // formatted against getOwnLimit(). The supplier computes these values again each time the
        // placeholders are filled.
        MenuItems.addItem(this, "object", slot, info.getHead(),
                new String[]{"{player}", "{support}"}, () -> new String[]{info.getName(), role.getType() == RoleType.OWNER ? "0" : LimitFormat.formatLimit(((Area) land).getLand().getPlayerLand(info.getUuid()).getSupportClaims(), getOwnLimit())}, null,
                null, null);
    }
}
