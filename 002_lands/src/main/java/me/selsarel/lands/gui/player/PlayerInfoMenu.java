package me.selsarel.lands.gui.player;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.item.setting.impl.FlagSettingImpl;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;

import org.jetbrains.annotations.NotNull;

/**
 * Player info menu. The title and entries both come from PlayerInfoText, which is built for the
 * given land.
 */
public class PlayerInfoMenu extends FlagMenu {
    private final PlayerInfoText<FlagMenu, AreaInfo, FlagValue, FlagSettingImpl> infoSection;

    public PlayerInfoMenu(AreaFilter menu, LandPlayerBase landPlayer, ClaimedLand land) {
        super("player_info", menu, landPlayer);
        // The section is assigned before init(), because getTitle and addButtons dereference
        // infoSection.
        this.infoSection = new PlayerInfoText<>(this, land);
        init();
    }

    @Override
    @NotNull
    public String getTitle() {
        return infoSection.getTitle();
    }

    @Override
    protected void addButtons() {
        infoSection.addButtons();
    }
}
