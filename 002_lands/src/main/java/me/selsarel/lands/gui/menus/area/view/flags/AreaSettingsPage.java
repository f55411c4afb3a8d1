/*
 * Shows the natural flags of one area as a menu page. It hands the title, the area binding, item
 * loading, the item count and slot filling to a FlagList that is built with this page as its
 * holder. The page's own addButtons adds nothing, so the flag entries are the only items it
 * contributes. getArea and getOwner both read the area from the list, so the page and the list
 * always report the same area.
 */
package me.selsarel.lands.gui.menus.area.view.flags;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.item.setting.impl.FlagSettingImpl;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.area.AbstractArea;

import org.jetbrains.annotations.NotNull;

public class AreaSettingsPage extends FlagMenu implements AreaHolder {
    private final FlagList<FlagMenu, AreaInfo, FlagValue, FlagSettingImpl> list;

    public AreaSettingsPage(AreaFilter filter, AreaFilter extraFilter, AbstractArea area) {
        super("area_settings", filter, extraFilter);

        // The list must exist before accepts(), which forwards to it, and before init().
        this.list = new FlagList<>(this);

        accepts(area);
        init();
    }

    @Override
    @NotNull
    public String getTitle() {
        // The list fills "{area}" in the configured title with the bound area's colored name.
        return list.getTitle();
    }

    @Override
    public boolean accepts(@NotNull AbstractArea newArea) {
        // The list's own result is ignored. Binding an area here always reports acceptance.
        list.accepts(newArea);
        return true;
    }

    @NotNull
    public AbstractArea getArea() {
        return list.getArea();
    }

    @Override
    protected void addButtons() {
    }

    @Override
    protected void loadItems() {
        list.loadItems();
    }

    @Override
    protected int getItemCount() {
        return list.getItemCount();
    }

    @Override
    protected void addEntry(int slot, int index) {
        list.addEntry(slot, index);
    }

    @Override
    @NotNull
    public AbstractArea getOwner() {
        return getArea();
    }
}
