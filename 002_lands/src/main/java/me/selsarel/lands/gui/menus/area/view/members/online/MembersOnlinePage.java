/*
 * Shows an area's online members as a menu page. Binding, loading and the item count go through a
 * MembersOnlineList, while each entry is drawn here from the list's members snapshot. For a
 * default area the page adds a toggle button that flips the list's onlyArea setting. That setting
 * picks the entry layout key, "area" or "area_all", and the priority basis for sorting.
 */
package me.selsarel.lands.gui.menus.area.view.members.online;

import java.util.UUID;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.player.CachedPlayer;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.item.setting.impl.FlagSettingImpl;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.area.AbstractArea;

import org.jetbrains.annotations.NotNull;

public class MembersOnlinePage extends FlagMenu implements AreaHolder {
    protected final MembersOnlineList<FlagMenu, AreaInfo, FlagValue, FlagSettingImpl> list;

    public MembersOnlinePage(@NotNull AreaFilter filter, AbstractArea area) {
        super("members_online", filter);

        // The list must be assigned before accepts(), which delegates to it. The area is set
        // before init() so the page is built against it.
        this.list = new MembersOnlineList<>(this);

        accepts(area);
        init();
    }

    @Override
    public boolean accepts(@NotNull AbstractArea newArea) {
        return list.accepts(newArea);
    }

    @NotNull
    public AbstractArea getArea() {
        return list.getArea();
    }

    @Override
    protected void addButtons() {
        list.addButtons();

        // Non-default areas never show the toggle, so their list keeps onlyArea false.
        if (list.area.isDefault()) {
            // "{current}" shows the "wyes" or "wno" message for onlyArea, and "{area}" shows the
            // area's colored name.
            GuiItemHelper.addItem(this, "toggle", null,
                    new String[]{"{current}", "{area}"}, () -> new String[]{getMessages().getString("w" + (list.onlyArea ? "yes" : "no")), list.area.getColorName()}, null, null,
                    (event) -> {
                        // The value is flipped before refresh() so the redrawn page uses the new
                        // setting. Returning true reports the click as handled.
                        list.onlyArea = !list.onlyArea;
                        refresh();
                        return true;
                    });
        }
    }

    @Override
    protected int getItemCount() {
        return list.getItemCount();
    }

    @Override
    protected void loadItems() {
        list.loadItems();
    }

    @Override
    protected void addEntry(int slot, int index) {
        // The index points into the members snapshot from the last loadItems().
        final CachedPlayer player = list.members.get(index);
        final UUID uuid = player.getUuid();

        // The layout key follows onlyArea. The role is looked up from the area for this UUID when
        // the item is drawn, so it reflects the player's current role.
        GuiItemHelper.addItem(this, (list.onlyArea ? "area" : "area_all"), slot, player.getIcon(), new String[]{"{player}", "{role}"},
                () -> new String[]{player.getName(), list.area.getRoleOfPlayer(uuid).getColorName()}, null, null, null);
    }

    @Override
    @NotNull
    public AbstractArea getOwner() {
        return getArea();
    }
}
