package me.selsarel.lands.gui.land.forms;

import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.element.button.form.FormButtons;
import me.selsarel.lands.framework.gui.form.bedrock.FilterForm;
import me.selsarel.lands.bedrock.sync.land.LandClaimant;

import org.jetbrains.annotations.NotNull;

/**
 * Offers one "set" button that makes this form's land the edit land of the player behind the
 * filter.
 */
public class PlayerEditLandForm extends FilterForm implements LandClaimant {

    private ClaimedLand land;

    public PlayerEditLandForm(@NotNull AreaFilter filter, ClaimedLand land) {
        super("player_edit-land", filter);

        setLand(land);
        init();
    }

    @Override
    public boolean setLand(@NotNull ClaimedLand land) {
        this.land = land;
        return true;
    }

    @NotNull
    public ClaimedLand getLand() {
        return land;
    }

    @Override
    protected void buildForm() {
        FormButtons.addButton(this, "set", null, null, (response) -> {
            // The filter must be a LandPlayerBase, or this cast throws ClassCastException when the
            // button is clicked.
            LandPlayerBase landPlayer = (LandPlayerBase) filter;

            landPlayer.setEditLand(land);
            reopen(landPlayer);
            send();
            return false;
        });
    }

    @Override
    @NotNull
    public Object getValue() {
        return getLand();
    }
}
