/*
 * Lists the players who hold one role, one item per player, each showing the player's head and
 * name with their support-claim figure in the land. accepts looks the role up again by its key in
 * the given area and closes the menu when the area no longer has it. loadItems turns the role's
 * member ids into cached player data sorted by name. getItemCount and addEntry index into that
 * list, so loadItems has to run before items are built.
 */
package me.selsarel.lands.gui.roles;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.cache.NameCache;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.player.CachedPlayer;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.role.impl.AbstractRole;
import me.selsarel.lands.roles.TaxPayingRole;
import me.selsarel.lands.util.MessageUtils;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class RolePlayersMenu extends FlagMenu implements AreaHolder {
    protected AbstractArea area;
    protected AbstractRole role;
    protected List<CachedPlayer> players;

    public RolePlayersMenu(AreaFilter menu, AreaFilter player, TaxPayingRole role) {
        super("role_players", menu, player);
        this.role = role;
        // The role's holder is cast to an area. accepts then replaces role with the instance that
        // area holds under the same key.
        accepts((AbstractArea) role.getStats());
        initialize();
    }

    @NotNull
    @Override
    public String getTitle() {
        return StringUtils.replace(super.getTitle(), "{role}", role.getColorName());
    }

    @Override
    public boolean accepts(@NotNull AbstractArea area) {
        this.area = area;
        // Looked up by key so role belongs to the area just stored; a null result means the area
        // has no such role.
        this.role = this.area.getRole(role.getUlidKey());

        if (this.role == null) {
            close();
        }

        return true;
    }

    @NotNull
    public AbstractArea getArea() {
        return area;
    }

    @Override
    protected void loadItems() {
        NameCache nameCache = LandsLogger.getPlugin().getNameCache();

        // Sorting by name keeps item order alphabetical whatever order the member ids come in.
        players = role.getMemberUuids().stream().map(nameCache::getOfflineData).sorted(Comparator.comparing(CachedPlayer::getName)).collect(Collectors.toList());
    }

    @Override
    protected int getItemCount() {
        return players.size();
    }

    @Override
    protected void addButtons() {
    }

    @Override
    protected void addEntry(int slot, int index) {
        CachedPlayer player = players.get(index);

        // Owners always show "0". Any other player shows the support claims of their
        // trusted-player entry in the area's parent land, formatted by formatLimit with this
        // menu's messages.
        GuiItemHelper.addItem(this, "object", slot, player.getHead(), new String[]{"{player}", "{support}"}, () -> new String[]{player.getName(), role.getType() == RoleType.OWNER ? "0" : MessageUtils.formatLimit(area.getParent().getTrustedPlayer0(player.getUuid()).getSupportClaims(), getMessages())}, null, null, null);
    }

    @NotNull
    @Override
    public AbstractArea getOwner() {
        return getArea();
    }
}
