/*
 * Player-management flag menu that stores no area of its own. It forwards accepts, getLand and
 * addButtons to a MembersSection that wraps this menu.
 */
package me.selsarel.lands.gui.menu.land.settings.players;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.item.setting.impl.FlagSettingImpl;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.gui.holder.area.AreaHolder;

import org.jetbrains.annotations.NotNull;

public class PlayerManagementMenu extends FlagMenu implements AreaHolder {
    private final MembersSection<FlagMenu, AreaInfo, FlagValue, FlagSettingImpl> membersSection;

    public PlayerManagementMenu(@NotNull AreaFilter menu, @NotNull AreaFilter previous, AbstractArea land, boolean readOnly) {
        super("player-management", menu, previous);
        // The section is created first because accepts forwards to it and addButtons delegates to
        // it; both would fail on a null section. readOnly is passed only to the section.
        this.membersSection = new MembersSection<>(this, readOnly);

        accepts(land);
        init();
    }

    @Override
    public boolean accepts(@NotNull AbstractArea land) {
        return membersSection.accepts(land);
    }

    @NotNull
    public AbstractArea getLand() {
        return membersSection.getLand();
    }

    @Override
    protected void addButtons() {
        // Every button on this menu comes from the section.
        membersSection.addButtons();
    }

    @Override
    @NotNull
    public AbstractArea getOwner() {
        return getLand();
    }
}
