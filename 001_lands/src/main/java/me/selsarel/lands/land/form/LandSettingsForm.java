/*
 * Shows the settings form for one claimed land, with every button supplied by
 * LandMenu.addSettingsItems.
 */
package me.selsarel.lands.land.form;

import me.selsarel.lands.core.gui.form.type.AbstractForm;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.land.LandMenu;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.jetbrains.annotations.NotNull;

public class LandSettingsForm extends AbstractForm {

    private final ClaimedLand land;

    public LandSettingsForm(@NotNull PlayerContext player, @NotNull PlayerContext saveData, ClaimedLand land) {
        super("land_settings", player, saveData);
        this.land = land;

        init();
    }

    @Override
    protected void buildButtons() {
        // Both casts throw ClassCastException if either context is a PlayerContext of another
        // type.
        LandMenu.addSettingsItems(this, (PlayerLandData) this.player, (PlayerLandData) this.saveData, this.land);
    }
}
