package me.selsarel.lands.war.menu.info;

import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.framework.gui.config.item.impl.FlagValueImpl;
import me.selsarel.lands.framework.gui.config.menu.impl.AreaInfo;
import me.selsarel.lands.framework.gui.item.types.setting.FlagSettingBase;
import me.selsarel.lands.framework.gui.menu.impl.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;

import org.jetbrains.annotations.NotNull;

public class WarInfoMenu extends FlagMenu {
    private final WarStateHandler<FlagMenu, AreaInfo, FlagValueImpl, FlagSettingBase> stateHandler;

    public WarInfoMenu(@NotNull AreaFilter holder, WarState state) {
        super("war_info", holder);
        // stateHandler is final and is assigned before init() runs.
        this.stateHandler = new WarStateHandler<>(this, state);
        init();
    }

    @Override
    protected void populate() {
        // Populating does not fill this menu; it hands off to the handler, which opens the war
        // menu for the stored state.
        stateHandler.open();
    }
}
