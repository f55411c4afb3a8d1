/*
 * Bedrock form for a land's main block, with an optional reposition button and a hologram toggle.
 * Both click handlers first run LandSettingsMenu.checkOwnerAccess against the land that contains
 * the block. When that check returns false, they stop without changing anything.
 */
package me.selsarel.lands.gui.land.forms;

import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.land.cache.block.MainBlock;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.ui.land.settings.LandSettingsMenu;
import me.selsarel.lands.settings.LandsConfig;

import org.jetbrains.annotations.NotNull;

public class MainBlockForm extends SimpleFormMenu {
    private final MainBlock land;
    private final boolean canReposition;

    public MainBlockForm(@NotNull AreaFilter areaFilter, AreaFilter areaFilter2, MainBlock land, boolean reposition) {
        super("land_mainblock", areaFilter, areaFilter2);
        this.land = land;
        this.canReposition = reposition;
        init();
    }

    @Override
    protected void addButtons() {
        // The cost is read from the land.creation.mainblock.reposition-costs config value each
        // time the buttons are built, and it is only used here as the {cost} text.
        final double costs = LandsConfig.getInstance().getDouble("land.creation.mainblock.reposition-costs");

        // The reposition button exists only when the constructor was given reposition = true.
        if (this.canReposition) {
            FormButtons.add(this, "reposition", new String[]{"{cost}"}, () -> new String[]{NumberFormatter.format(Double.valueOf(costs))}, (response) -> {
                if (!LandSettingsMenu.checkOwnerAccess(this, (ClaimedLand) this.land.getLandContainer().getLand())) {
                    return false;
                }

                // Repositioning removes the current block at once and then closes this form.
                this.land.removeInstantly();
                close();
                return false;
            });
        }

        FormButtons.add(this, "hologram", new String[]{"{status}"}, () -> {
            return new String[]{this.getMessages().getString(this.land.isHologramEnabled() ? "enabled" : "disabled")};
        }, (response) -> {
            if (!LandSettingsMenu.checkOwnerAccess(this, (ClaimedLand) this.land.getLandContainer().getLand())) {
                return false;
            }

            // Flips the stored hologram flag; the status text shows the enabled or disabled
            // message for the current value.
            this.land.setHologramEnabled(!this.land.isHologramEnabled());
            return false;
        });
    }
}
