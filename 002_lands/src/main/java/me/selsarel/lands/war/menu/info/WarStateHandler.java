package me.selsarel.lands.war.menu.info;

import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.framework.gui.config.item.ItemConfig;
import me.selsarel.lands.framework.gui.config.menu.MenuConfig;
import me.selsarel.lands.framework.gui.item.types.GuiItem;
import me.selsarel.lands.framework.gui.menu.BaseMenu;
import me.selsarel.lands.framework.gui.menu.MenuHandler;
import me.selsarel.lands.gui.war.WarMenu;

/**
 * Menu handler whose open() always shows the war menu for one war state, whatever the wrapped menu
 * holds.
 */
public class WarStateHandler<M extends BaseMenu<M, S, V, T>, S extends MenuConfig<V, T>, V extends ItemConfig, T extends GuiItem<V>> extends MenuHandler<M, S, V, T> {
    private final WarState state;

    public WarStateHandler(M menu, WarState state) {
        super(menu);
        this.state = state;
    }

    @Override
    public void open() {
        // player comes from MenuHandler; the state is fixed at construction, so every open shows
        // the same state.
        WarMenu.open(player, state);
    }
}
