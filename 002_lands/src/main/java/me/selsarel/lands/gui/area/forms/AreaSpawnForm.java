package me.selsarel.lands.gui.area.forms;

import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.element.button.form.ActionButtons;
import me.selsarel.lands.framework.gui.form.bedrock.FilterForm;
import me.selsarel.lands.gui.holder.form.AreaClaimant;
import me.selsarel.lands.area.settings.menu.AreaSettingsMenu;

import org.jetbrains.annotations.NotNull;

/**
 * Two actions: teleport to the area, or set its spawn at the player's location.
 */
public class AreaSpawnForm extends FilterForm implements AreaClaimant {

    private AbstractArea area;

    public AreaSpawnForm(@NotNull AreaFilter filter, AbstractArea area) {
        super("area_spawn", filter);

        setArea(area);
        init();
    }

    @Override
    public boolean setArea(@NotNull AbstractArea area) {
        // Always accepts the area and reports success.
        this.area = area;
        return true;
    }

    @NotNull
    public AbstractArea getArea() {
        return area;
    }

    @Override
    protected void buildForm() {
        ActionButtons.addAction(this, "teleport", null, null, (response) -> {
            // Unlike the other buttons, which return false, this passes the helper's result
            // straight back to the form.
            return AreaSettingsMenu.teleportToArea(this, area);
        });
        ActionButtons.addAction(this, "set", null, null, (response) -> {
            // This also returns the helper's result unchanged.
            return AreaSettingsMenu.setSpawnAtLocation(this, area);
        });
    }

    @Override
    @NotNull
    public Object getValue() {
        return getArea();
    }
}
