package me.selsarel.lands.gui.menu.wars;

import me.selsarel.lands.core.player.AreaFilter;
import me.selsarel.lands.core.gui.menu.flag.FlagMenu;
import me.selsarel.lands.core.gui.flag.state.info.AreaInfo;
import me.selsarel.lands.core.gui.flag.value.data.FlagValueData;
import me.selsarel.lands.core.gui.item.value.button.FlagValueContainer;

import org.jetbrains.annotations.NotNull;

/**
 * Wars menu that hands item loading, the item count, clicks and button setup to a WarListPage
 * bound to this menu.
 */
public class WarsMenu extends FlagMenu {
    private final WarListPage<FlagMenu, AreaInfo, FlagValueData, FlagValueContainer> page = new WarListPage<>(this);

    public WarsMenu(@NotNull AreaFilter filter) {
        super("wars", filter);
        // Runs after the field initializers, so page is already assigned when setup builds the
        // menu.
        setup();
    }

    @Override
    protected void onItemClick(int page, int i) {
        this.page.onItemClick(page, i);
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
        page.init();
    }
}
