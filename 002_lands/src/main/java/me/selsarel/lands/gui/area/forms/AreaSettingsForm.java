/*
 * Simple form for one area that holds only the player-management button, which AreaSettingsMenu
 * adds for the stored area with the viewer and target cast to LandPlayerBase. AreaForm's settings
 * button opens it.
 */
package me.selsarel.lands.gui.area.forms;

import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.area.settings.menu.AreaSettingsMenu;

import org.jetbrains.annotations.NotNull;

public class AreaSettingsForm extends SimpleFormMenu implements AreaHolder {

    private AbstractArea area;

    public AreaSettingsForm(@NotNull AreaFilter filter, AreaFilter secondFilter, AbstractArea area) {
        super("area_settings", filter, secondFilter);

        // The area is stored before init() because addButtons reads it to build the
        // player-management button.
        accepts(area);
        init();
    }

    @Override
    public boolean accepts(@NotNull AbstractArea area) {
        this.area = area;
        return true;
    }

    @NotNull
    public AbstractArea getArea() {
        return area;
    }

    @Override
    protected void addButtons() {
        AreaSettingsMenu.addPlayerManagementButton(this, getMessages(), (LandPlayerBase) viewer, (LandPlayerBase) target, area);
    }

    @Override
    @NotNull
    public AbstractArea getOwner() {
        return getArea();
    }
}
