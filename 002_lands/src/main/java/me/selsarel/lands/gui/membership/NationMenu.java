/*
 * Lists nations taken from the menu's filtered items, with one entry per nation showing its name,
 * owner, member count and the sorting values. A right click opens the nation's info menu, and any
 * other click is passed to the land spawn click handler for the nation's capital land.
 */
package me.selsarel.lands.gui.membership;

import java.util.stream.Collectors;

import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.gui.list.AbstractListMenu;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.gui.admin.relations.ObjectInfoMenu;
import me.selsarel.lands.ui.land.settings.LandSettingsMenu;
import me.selsarel.lands.sorting.SortingContextBase;

import org.bukkit.event.inventory.ClickType;
import org.jetbrains.annotations.NotNull;

public class NationMenu extends AbstractListMenu<Nation> {
    public NationMenu(AreaFilter filter, AreaFilter secondFilter, @NotNull SortingContextBase<Nation> sorting) {
        super(filter, secondFilter, sorting);
        refresh();
    }

    @Override
    protected void loadItems() {
        this.items = filterItems(viewer.getPlayer()).collect(Collectors.toList());
    }

    @Override
    protected void addEntry(int slot, int index) {
        NationImpl nation = (NationImpl) items.get(index);
        // Sort data is computed once per entry from the 1-based rank index + 1. Row [0] holds the
        // placeholder names and row [1] their values, and the constructor requires a non-null
        // sorting context.
        String[][] values = this.sorting.handleParseMenuItem(index + 1, nation);
        // The owner's head from the offline name cache is used as the icon.
        GuiItemHelper.addItem(this, "nation", slot, LandsLogger.getLands().getNameCache().getOfflineData(nation.getOwnerUID()).getHead(), concatArrays(new String[]{"{nation}", "{owner}", "{lands}"}, values[0]), () -> {
            return concatArrays(new String[]{nation.getColorName(), LandsLogger.getLands().getNameCache().getOfflineData(nation.getOwnerUID()).getName(), String.valueOf(nation.getMemberCount())}, values[1]);
        }, null, null, (event) -> {
            if (event.getClick() == ClickType.RIGHT) {
                new ObjectInfoMenu(viewer, target, nation).open();
            } else {
                // Non-right clicks use the capital land as the spawn target.
                LandSettingsMenu.handleSpawnClick((LandPlayerBase) viewer, this, event, nation.getCapitalLand());
            }

            return false;
        });
    }
}
