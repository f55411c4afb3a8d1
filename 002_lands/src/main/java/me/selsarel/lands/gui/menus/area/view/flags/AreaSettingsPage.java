package me.selsarel.lands.gui.menus.area.view.flags;

import me.selsarel.lands.core.data.AreaFilter;
import me.selsarel.lands.core.menu.holder.chest.FlagMenu;
import me.selsarel.lands.core.menu.item.builder.factory.FlagValueGroup;
import me.selsarel.lands.core.menu.model.state.info.AreaInfo;
import me.selsarel.lands.core.menu.model.values.source.FlagSource;
import me.selsarel.lands.gui.common.area.AreaPage;
import me.selsarel.lands.area.AbstractArea;

import org.jetbrains.annotations.NotNull;

/**
 * Chest menu listing an area's flags. It delegates title, size, items and refresh to a FlagList.
 */
public class AreaSettingsPage extends FlagMenu implements AreaPage {
    private final FlagList<FlagMenu, AreaInfo, FlagSource, FlagValueGroup> list;

    public AreaSettingsPage(AreaFilter filter, AreaFilter extraFilter, AbstractArea area) {
        super("area_settings", filter, extraFilter);

        // The list must exist before setArea(), which forwards to it, and before init().
        this.list = new FlagList<>(this);

        setArea(area);
        init();
    }

    @Override
    @NotNull
    public String getTitle() {
        return list.getTitle();
    }

    @Override
    public boolean setArea(@NotNull AbstractArea newArea) {
        // Always reports success regardless of what the list returns.
        list.setArea(newArea);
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
    protected void refresh() {
        list.refresh();
    }

    @Override
    protected int getSize() {
        return list.getSize();
    }

    @Override
    protected void createItem(int slot, int index) {
        list.createItem(slot, index);
    }

    @Override
    @NotNull
    public Object getTarget() {
        return getArea();
    }
}
