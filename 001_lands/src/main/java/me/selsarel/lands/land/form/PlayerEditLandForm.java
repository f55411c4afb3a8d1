/*
 * Lets the player confirm this land as their edit land through a single modal button. The player
 * context must be PlayerLandData.
 */
package me.selsarel.lands.land.form;

import me.selsarel.lands.core.gui.action.form.button.ModalButtons;
import me.selsarel.lands.core.gui.form.type.AbstractRootForm;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.jetbrains.annotations.NotNull;

public class PlayerEditLandForm extends AbstractRootForm {

    private final ClaimedLand land;

    public PlayerEditLandForm(@NotNull PlayerContext player, ClaimedLand land) {
        super("player_edit-land", player);
        this.land = land;

        init();
    }

    /**
     * Marks the player data with a user interaction change.
     */
    @Override
    protected void markInteractionChanged() {
        ((PlayerLandData) player).setUserInteractionChange();
    }

    @Override
    protected void buildButtons() {
        ModalButtons.addButton(this, "set", null, null, response -> {
            ((PlayerLandData) this.player).setEditLand(this.land);
            // The edit land is stored first, then goBack() runs before dispose(), so the form is
            // left only after the choice is saved.
            goBack();
            dispose();
            return false;
        });
    }
}
