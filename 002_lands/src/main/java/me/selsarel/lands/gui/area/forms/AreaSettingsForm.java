package me.selsarel.lands.gui.area.forms;

import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.form.bedrock.DualFilterForm;
import me.selsarel.lands.gui.holder.form.AreaClaimant;
import me.selsarel.lands.area.settings.menu.AreaSettingsMenu;

import org.jetbrains.annotations.NotNull;

public class AreaSettingsForm extends DualFilterForm implements AreaClaimant {

    private AbstractArea area;

    public AreaSettingsForm(@NotNull AreaFilter filter, AreaFilter secondFilter, AbstractArea area) {
        super("area_settings", filter, secondFilter);

        setArea(area);
        init();
    }

    @Override
    public boolean setArea(@NotNull AbstractArea area) {
        this.area = area;
        return true;
    }

    @NotNull
    public AbstractArea getArea() {
        return area;
    }

    @Override
    protected void buildForm() {
        // Both filters must be LandPlayerBase instances, or building the form throws
        // ClassCastException.
        AreaSettingsMenu.addPlayerManagementButton(this, getHolder(), (LandPlayerBase) filter, (LandPlayerBase) secondFilter, area);
    }

    @Override
    @NotNull
    public Object getValue() {
        return getArea();
    }
}
