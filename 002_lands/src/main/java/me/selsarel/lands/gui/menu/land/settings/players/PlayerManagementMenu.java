package me.selsarel.lands.gui.menu.land.settings.players;

import me.selsarel.lands.framework.view.AreaFilter;
import me.selsarel.lands.framework.gui.item.setting.impl.FlagSettingImpl;
import me.selsarel.lands.framework.gui.value.type.impl.FlagValueImpl;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.gui.holder.area.AreaHolder;

import org.jetbrains.annotations.NotNull;

/**
 * Player management menu. Land storage and entries are delegated to MembersSection, so getLand and
 * setLand read and write the section's field.
 */
public class PlayerManagementMenu extends FlagMenu implements AreaHolder {
    private final MembersSection<FlagMenu, AreaInfo, FlagValueImpl, FlagSettingImpl> membersSection;

    public PlayerManagementMenu(@NotNull AreaFilter menu, @NotNull AreaFilter previous, AbstractArea land, boolean readOnly) {
        super("player-management", menu, previous);
        // The section is created before setLand and build(), because both go through
        // membersSection.
        this.membersSection = new MembersSection<>(this, readOnly);

        // This must run before build(). addEntries reads the land, and it would be null at that
        // point otherwise.
        setLand(land);
        build();
    }

    @Override
    public boolean setLand(@NotNull AbstractArea land) {
        return membersSection.setLand(land);
    }

    @NotNull
    public AbstractArea getLand() {
        return membersSection.getLand();
    }

    @Override
    protected void addButtons() {
        membersSection.addEntries();
    }

    @Override
    @NotNull
    public Object getHolder() {
        return getLand();
    }
}
