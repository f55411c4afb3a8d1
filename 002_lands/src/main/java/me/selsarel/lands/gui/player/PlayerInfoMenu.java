package me.selsarel.lands.gui.player;

import me.selsarel.lands.framework.view.AreaFilter;
import me.selsarel.lands.framework.gui.item.setting.impl.FlagSettingImpl;
import me.selsarel.lands.framework.gui.value.type.impl.FlagValueImpl;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;

import org.jetbrains.annotations.NotNull;

/**
 * Player info menu. The title and entries both come from PlayerInfoSection, which is built for the
 * given land.
 */
public class PlayerInfoMenu extends FlagMenu {
    private final PlayerInfoSection<FlagMenu, AreaInfo, FlagValueImpl, FlagSettingImpl> infoSection;

    public PlayerInfoMenu(AreaFilter menu, LandPlayerBase landPlayer, ClaimedLand land) {
        super("player_info", menu, landPlayer);
        // The section is assigned before build(), because getTitle and addButtons dereference
        // infoSection.
        this.infoSection = new PlayerInfoSection<>(this, land);
        build();
    }

    @Override
    @NotNull
    public String getTitle() {
        return infoSection.getTitle();
    }

    @Override
    protected void addButtons() {
        infoSection.addEntries();
    }
}
