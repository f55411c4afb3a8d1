/*
 * Offers actions on a land's main block: a reposition button, shown only when the constructor's
 * flag allows it, and a hologram toggle. Reposition removes the block with a block-break reason
 * and then closes the form. The toggle flips the hologram flag.
 */
package me.selsarel.lands.land.form;

import me.selsarel.lands.api.land.block.removalreason.BlockRemovalReason;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.core.gui.action.form.button.FormButtons;
import me.selsarel.lands.core.gui.form.type.AbstractForm;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.core.util.Formatter;
import me.selsarel.lands.land.block.MainLandBlock;

import org.jetbrains.annotations.NotNull;

public class MainBlockForm extends AbstractForm {

    private final MainLandBlock land;
    private final boolean repositionAllowed;

    public MainBlockForm(@NotNull PlayerContext player, PlayerContext saveData, MainLandBlock land, boolean repositionAllowed) {
        super("land_mainblock", player, saveData);
        this.land = land;
        this.repositionAllowed = repositionAllowed;

        init();
    }

    @Override
    protected void buildButtons() {
        // The cost is read once per build and is only formatted into {cost}; nothing in this form
        // charges it.
        double cost = LandsConfig.getInstance().getDouble("land.creation.mainblock.reposition-costs");

        if (repositionAllowed) {
            FormButtons.addButton(this, "reposition", new String[]{"{cost}"}, () -> new String[]{Formatter.formatCost(cost)}, response -> {
                this.land.removeWithReason((LandPlayer) player, BlockRemovalReason.BLOCK_BREAK, null);
                close();
                return false;
            });
        }

        // The key is "enabled" or "disabled" depending on the current hologram flag, and it is
        // read each time the supplier runs.
        FormButtons.addButton(this, "hologram", new String[]{"{status}"},
                () -> new String[]{getLanguage().getString(this.land.isShowHologram() ? "enabled" : "disabled")}, response -> {
            this.land.setShowHologram(!this.land.isShowHologram());
            return false;
        });
    }
}
