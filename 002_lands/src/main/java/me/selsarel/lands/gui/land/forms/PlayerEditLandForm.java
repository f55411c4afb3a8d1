/*
 * Simple form with one "set" button that makes the stored land the viewer's edit land and then
 * redraws the form. It takes a single filter and no second one.
 */
package me.selsarel.lands.gui.land.forms;

import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.bedrock.sync.land.LandClaimant;

import org.jetbrains.annotations.NotNull;

public class PlayerEditLandForm extends SimpleFormMenu implements LandClaimant {

    private ClaimedLand land;

    public PlayerEditLandForm(@NotNull AreaFilter filter, ClaimedLand land) {
        super("player_edit-land", filter);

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
        FormButtons.add(this, "set", null, null, (response) -> {
            LandPlayerBase landPlayer = (LandPlayerBase) viewer;

            // The edit land is changed first so that refresh() and the open() that follows rebuild
            // and show the form after the change; the handler then returns false like the buttons
            // in AreaForm.
            landPlayer.setEditLand(land);
            refresh();
            open();
            return false;
        });
    }

    @Override
    @NotNull
    public ClaimedLand getOwner() {
        return getLand();
    }
}
