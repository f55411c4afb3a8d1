/*
 * Gives one land a form with two buttons: one shows the inbox size and opens the inbox menu, and
 * one opens the land's stats form.
 */
package me.selsarel.lands.land.form;

import me.selsarel.lands.core.gui.action.form.button.FormButtons;
import me.selsarel.lands.core.gui.form.type.AbstractForm;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.list.InboxMenu;
import me.selsarel.lands.area.ClaimedLand;

import org.jetbrains.annotations.NotNull;

public class InboxStatsForm extends AbstractForm {

    private final ClaimedLand land;

    public InboxStatsForm(@NotNull PlayerContext player, PlayerContext saveData, ClaimedLand land) {
        super("object_inbox-stats", player, saveData);
        this.land = land;

        init();
    }

    @Override
    protected void buildButtons() {
        // The {amount} supplier reads the inbox size each time it runs, so an empty inbox shows 0.
        FormButtons.addButton(this, "inbox", new String[]{"{amount}"}, () -> new String[]{String.valueOf(this.land.getInbox().size())}, response -> {
            new InboxMenu(this.player, this.saveData, this.land).open();
            return false;
        });

        // This button has no placeholders, so both arrays are null, and the stats form is opened
        // without the save context.
        FormButtons.addButton(this, "stats", null, null, response -> {
            new LandStatsForm(this.player, this.land).open();
            return false;
        });
    }
}
