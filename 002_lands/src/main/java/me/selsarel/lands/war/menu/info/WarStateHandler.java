package me.selsarel.lands.war.menu.info;

import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.model.state.FlagState;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.holder.FlagHolderMenu;
import me.selsarel.lands.gui.war.WarMenu;

/**
 * Menu handler whose open() always shows the war menu for one war state, whatever the wrapped menu
 * holds.
 */
public class WarStateHandler<M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> extends FlagHolderMenu<M, S, V, T> {
    private final WarState state;

    public WarStateHandler(M menu, WarState state) {
        super(menu);
        this.state = state;
    }

    public void open() {
        // The viewer comes from the holder; the state is fixed at construction, so every open shows
        // the same state.
        WarMenu.open(holder.viewer, state);
    }
}
