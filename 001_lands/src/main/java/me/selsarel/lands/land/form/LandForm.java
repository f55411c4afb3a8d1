/*
 * Builds the main form for one claimed land. The title and shared items come from LandMenu
 * helpers, and the buttons after them open the settings, inbox-and-stats and edit-land forms or
 * run the spawn handler. Both the player and save contexts are cast to PlayerLandData throughout,
 * so both must be of that type.
 */
package me.selsarel.lands.land.form;

import me.selsarel.lands.core.gui.action.form.button.FormButtons;
import me.selsarel.lands.core.gui.element.description.form.FormDescription;
import me.selsarel.lands.core.gui.form.type.AbstractForm;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.land.LandMenu;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.jetbrains.annotations.NotNull;

public class LandForm extends AbstractForm {

    private final ClaimedLand land;
    private final boolean extended;

    public LandForm(@NotNull PlayerContext player, PlayerContext saveData, ClaimedLand land, boolean extended) {
        super("land", player, saveData);
        this.land = land;
        this.extended = extended;

        init();
    }

    @Override
    public @NotNull
    String getTitle() {
        // The title is the description's bannedUuids text with LandMenu's land placeholders filled
        // in, not a fixed string.
        return LandMenu.replacePlaceholders(((FormDescription) this.description).bannedUuids, this.land);
    }

    @Override
    protected void buildButtons() {
        LandMenu.addLandMenuItems(this, (PlayerLandData) this.player, (PlayerLandData) this.saveData, this.land);
        LandMenu.addMainblockItem(this, (PlayerLandData) this.player, (PlayerLandData) this.saveData, this.land, this.extended);

        FormButtons.addButton(this, "settings", null, null, response -> {
            new LandSettingsForm(this.player, this.saveData, this.land).open();
            return false;
        });

        // Unlike the other buttons, this handler returns whatever handleSpawn returns.
        FormButtons.addButton(this, "spawn", null, null, response -> LandMenu.handleSpawn((PlayerLandData) this.player, this, null, this.land));
        FormButtons.addButton(this, "inbox-stats", null, null, response -> {
            new InboxStatsForm(this.player, this.saveData, this.land).open();
            return false;
        });

        FormButtons.addButton(this, "edit", new String[]{"{status}"},
                () -> new String[]{this.getLanguage().getString("w" + (this.land.equals(((PlayerLandData) this.player).getConfiguredEditLand()) ? "yes" : "no"))}, response -> {
            new PlayerEditLandForm(this.player, this.land).open();
            return false;
        });
    }
}
