/*
 * Menu of all wars that passes each menu step to a WarListPage built around itself.
 */
package me.selsarel.lands.gui.menu.wars;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.item.setting.impl.FlagSettingImpl;

import org.jetbrains.annotations.NotNull;

public class WarsMenu extends FlagMenu {
    /**
     * The initializer passes this menu as the page's holder, so the page adds its items to this
     * menu.
     */
    private final WarListPage<FlagMenu, AreaInfo, FlagValue, FlagSettingImpl> page = new WarListPage<>(this);

    public WarsMenu(@NotNull AreaFilter filter) {
        super("wars", filter);
        init();
    }

    @Override
    protected void addEntry(int page, int i) {
        // The page parameter shadows the field, hence this.page.
        this.page.addEntry(page, i);
    }

    @Override
    protected int getItemCount() {
        return page.getItemCount();
    }

    @Override
    protected void loadItems() {
        page.loadItems();
    }

    @Override
    protected void addButtons() {
        page.addButtons();
    }
}
