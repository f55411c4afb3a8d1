package me.selsarel.lands.war.menu.info;

import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.framework.gui.item.setting.impl.FlagSettingImpl;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;

import org.jetbrains.annotations.NotNull;

public class WarInfoMenu extends FlagMenu {
    private final WarStateHandler<FlagMenu, AreaInfo, FlagValue, FlagSettingImpl> stateHandler;

    public WarInfoMenu(@NotNull AreaFilter holder, WarState state) {
        super("war_info", holder);
        // stateHandler is final and is assigned before init() runs.
        this.stateHandler = new WarStateHandler<>(this, state);
        init();
    }

    @Override
    public void open() {
        // Opening does not show this menu; it hands off to the handler, which opens the war
        // menu for the stored state.
        stateHandler.open();
    }
}
