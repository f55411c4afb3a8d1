package me.selsarel.lands.gui.menus.area.view.members.online;

import java.util.UUID;

import me.selsarel.lands.core.data.AreaFilter;
import me.selsarel.lands.core.data.MemberEntry;
import me.selsarel.lands.core.menu.holder.chest.FlagMenu;
import me.selsarel.lands.core.menu.item.builder.factory.FlagValueGroup;
import me.selsarel.lands.core.menu.item.builder.factory.ItemFactory;
import me.selsarel.lands.core.menu.item.builder.factory.ToggleItems;
import me.selsarel.lands.core.menu.model.state.info.AreaInfo;
import me.selsarel.lands.core.menu.model.values.source.FlagSource;
import me.selsarel.lands.gui.common.area.AreaPage;
import me.selsarel.lands.area.AbstractArea;

import org.jetbrains.annotations.NotNull;

/**
 * Chest menu that shows the online members of one area. All state lives in the wrapped list.
 */
public class MembersOnlinePage extends FlagMenu implements AreaPage {
    protected final MembersOnlineList<FlagMenu, AreaInfo, FlagSource, FlagValueGroup> list;

    public MembersOnlinePage(@NotNull AreaFilter filter, AbstractArea area) {
        super("members_online", filter);

        // The list must be assigned before setArea(), which delegates to it. The area is set
        // before init() so the page is built against it.
        this.list = new MembersOnlineList<>(this);

        setArea(area);
        init();
    }

    @Override
    public boolean setArea(@NotNull AbstractArea newArea) {
        return list.setArea(newArea);
    }

    @NotNull
    public AbstractArea getArea() {
        return list.getArea();
    }

    @Override
    protected void addButtons() {
        list.prepare();

        // The sort-mode toggle is offered only for default areas.
        if (list.area.isDefault()) {
            ToggleItems.createToggle(this, "toggle", null,
                    new String[]{"{current}", "{area}"}, () -> new String[]{landPlayer.getMessages().getString("w" + (list.onlyArea ? "yes" : "no")), list.area.getColorName()}, null, null,
                    (event) -> {
                        // Flips between sorting by this area and by its parent, then rebuilds the
                        // member list so the new order appears.
                        list.onlyArea = !list.onlyArea;
                        refresh();
                        return true;
                    });
        }
    }

    @Override
    protected int getSize() {
        return list.getSize();
    }

    @Override
    protected void refresh() {
        list.refresh();
    }

    @Override
    protected void createItem(int slot, int index) {
        // The index points into the members snapshot from the last refresh().
        final MemberEntry player = list.members.get(index);
        final UUID uuid = player.getUuid();

        // The item key follows the sort mode ("area" or "area_all"). The role name is looked up
        // when the item is rendered.
        ItemFactory.create(this, (list.onlyArea ? "area" : "area_all"), slot, player.getIcon(), new String[]{"{player}", "{role}"},
                () -> new String[]{player.getName(), list.area.getRoleOfPlayer(uuid).getColorName()}, null, null, null);
    }

    @Override
    @NotNull
    public Object getTarget() {
        return getArea();
    }
}
