package me.selsarel.lands.gui.land.forms;

import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.form.bedrock.DualFilterForm;
import me.selsarel.lands.bedrock.sync.land.LandClaimant;
import me.selsarel.lands.ui.land.settings.LandSettingsMenu;

import org.jetbrains.annotations.NotNull;

/**
 * Its buttons come from LandSettingsMenu, built for this land and both filters.
 */
public class LandSettingsForm extends DualFilterForm implements LandClaimant {

    private ClaimedLand land;

    public LandSettingsForm(@NotNull AreaFilter filter, @NotNull AreaFilter secondFilter, ClaimedLand land) {
        super("land_settings", filter, secondFilter);

        setLand(land);
        init();
    }

    @Override
    public boolean setLand(@NotNull ClaimedLand land) {
        // Always accepts the land and reports success.
        this.land = land;
        return true;
    }

    @NotNull
    public ClaimedLand getLand() {
        return land;
    }

    @Override
    protected void buildForm() {
        // Both filters must be LandPlayerBase instances, or building the form throws
        // ClassCastException.
        LandSettingsMenu.addLandSettingsButtons(this, (LandPlayerBase) filter, (LandPlayerBase) secondFilter, land);
    }

    @Override
    @NotNull
    public Object getValue() {
        return getLand();
    }
}
