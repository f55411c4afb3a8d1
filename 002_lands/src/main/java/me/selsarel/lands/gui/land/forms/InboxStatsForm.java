/*
 * Bedrock form for one land with two buttons. One shows the land's inbox size and opens the inbox
 * menu; the other opens the land's stats form. The land is held in a field that is replaced on
 * each accepts call, which always returns true.
 */
package me.selsarel.lands.gui.land.forms;

import org.jetbrains.annotations.NotNull;

import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.bedrock.sync.land.LandClaimant;
import me.selsarel.lands.gui.membership.InboxMenu;

public class InboxStatsForm extends SimpleFormMenu implements LandClaimant {
    private ClaimedLand land;

    public InboxStatsForm(@NotNull AreaFilter areaFilter, AreaFilter areaFilter2, ClaimedLand land) {
        super("object_inbox-stats", areaFilter, areaFilter2);

        // Sets land before init(), because addButtons() reads it.
        this.accepts(land);
        this.init();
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
        // The {amount} supplier reads the inbox size from whatever land is stored at the moment it
        // is called.
        FormButtons.add(this, "inbox", new String[]{"{amount}"}, () -> new String[]{String.valueOf(land.getInbox().size())}, (response) -> {
            new InboxMenu(viewer, target, land).open();
            return false;
        });

        FormButtons.add(this, "stats", null, null, (response) -> {
            // StatsForm takes only the viewer, so the target is not passed on to it.
            new StatsForm(viewer, land).open();
            return false;
        });
    }

    @Override
    @NotNull
    public ClaimedLand getOwner() {
        return getLand();
    }
}
