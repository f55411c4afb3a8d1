/*
 * Simple form with two buttons for one area's spawn, teleport and set, each delegating to
 * AreaSettingsMenu with this form and the stored area. Unlike the other area forms, it takes a
 * single filter.
 */
package me.selsarel.lands.gui.area.forms;

import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.area.settings.menu.AreaSettingsMenu;

import org.jetbrains.annotations.NotNull;

public class AreaSpawnForm extends SimpleFormMenu implements AreaHolder {

    private AbstractArea area;

    public AreaSpawnForm(@NotNull AreaFilter filter, AbstractArea area) {
        super("area_spawn", filter);

        // accepts precedes init() so the area is set before the buttons are built.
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
        // Each handler returns whatever the AreaSettingsMenu call returns, rather than the fixed
        // false used by AreaForm's buttons.
        FormButtons.add(this, "teleport", null, null, (response) -> {
            return AreaSettingsMenu.teleportToArea(this, area);
        });
        FormButtons.add(this, "set", null, null, (response) -> {
            return AreaSettingsMenu.setSpawnAtLocation(this, area);
        });
    }

    @Override
    @NotNull
    public AbstractArea getOwner() {
        return getArea();
    }
}
