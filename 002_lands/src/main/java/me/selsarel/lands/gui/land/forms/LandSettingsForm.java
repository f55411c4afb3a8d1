/*
 * Simple form for one claimed land. All of its buttons come from
 * LandSettingsMenu.addLandSettingsButtons, which receives this form, the viewer, the target and
 * the stored land; getOwner and getLand return that land.
 */
package me.selsarel.lands.gui.land.forms;

import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.bedrock.sync.land.LandClaimant;
import me.selsarel.lands.ui.land.settings.LandSettingsMenu;

import org.jetbrains.annotations.NotNull;

public class LandSettingsForm extends SimpleFormMenu implements LandClaimant {

    private ClaimedLand land;

    public LandSettingsForm(@NotNull AreaFilter filter, @NotNull AreaFilter secondFilter, ClaimedLand land) {
        super("land_settings", filter, secondFilter);

        // The land is stored before init() since addButtons reads it; viewer and target must be
        // LandPlayerBase instances or the casts in addButtons throw.
        accepts(land);
        init();
    }

    @Override
    public boolean accepts(@NotNull ClaimedLand land) {
        this.land = land;
        return true;
    }

    @NotNull
    public ClaimedLand getLand() {
        return land;
    }

    @Override
    protected void addButtons() {
        LandSettingsMenu.addLandSettingsButtons(this, (LandPlayerBase) viewer, (LandPlayerBase) target, land);
    }

    @Override
    @NotNull
    public ClaimedLand getOwner() {
        return getLand();
    }
}
