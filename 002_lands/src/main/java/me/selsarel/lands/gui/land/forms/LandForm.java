/*
 * Main Bedrock form for one land. Its title carries the land's name and level. Its buttons lead to
 * the area and main block actions from LandSettingsMenu, the settings form, spawn, the inbox and
 * stats form, and the edit-land form. The land field is set through accepts, which always returns
 * true. canManage is fixed at construction and only reaches the main block button.
 */
package me.selsarel.lands.gui.land.forms;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.bedrock.sync.land.LandClaimant;
import me.selsarel.lands.ui.land.settings.LandSettingsMenu;
import me.selsarel.lands.levels.LandLevel;

public class LandForm extends SimpleFormMenu implements LandClaimant {

    private ClaimedLand land;
    private final boolean canManage;

    public LandForm(@NotNull AreaFilter areaFilter, AreaFilter areaFilter2, ClaimedLand land, boolean canManage) {
        super("land", areaFilter, areaFilter2);

        this.canManage = canManage;
        // Sets land before init(), because addButtons() and getTitle() read it.
        this.accepts(land);
        this.init();
    }

    @Override
    @NotNull
    public String getTitle() {
        // Uses the raw level so that both {level} and {level_prefix} come from the same LandLevel
        // object; for example, a level named Town fills {level} with Town.
        final LandLevel level = land.getLevelRaw();
        return StringUtils.replaceEach(layout.title, new String[]{"{land}", "{level}", "{level_prefix}"}, new String[]{land.getColorName(), level.getName(), level.getPrefix()});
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
        // Viewer and target are cast to LandPlayerBase for the shared helpers. The area buttons
        // are added first, then the main block button.
        LandSettingsMenu.addAreaButtons(this, (LandPlayerBase) viewer, (LandPlayerBase) target, land);
        LandSettingsMenu.addMainblockButton(this, (LandPlayerBase) viewer, (LandPlayerBase) target, land, canManage);

        FormButtons.add(this, "settings", null, null, (response) -> {
            new LandSettingsForm(viewer, target, land).open();
            return false;
        });

        FormButtons.add(this, "spawn", null, null, (response) -> {
            // Unlike the other buttons, which return false, the spawn button returns whatever
            // handleSpawnClick returns; it passes this form and null as the third argument.
            return LandSettingsMenu.handleSpawnClick((LandPlayerBase) viewer, this, null, land);
        });

        FormButtons.add(this, "inbox-stats", null, null, (response) -> {
            new InboxStatsForm(viewer, target, land).open();
            return false;
        });

        // The {status} message key depends on whether the viewer's current edit land equals this
        // land. A null edit land compares unequal and so takes the no branch.
        FormButtons.add(this, "edit", new String[]{"{status}"}, () -> new String[]{ getMessages().getString("w" + (land.equals(((LandPlayerBase) viewer).getEditLandOrNull()) ? "yes" : "no")) }, (response) -> {
            new PlayerEditLandForm(viewer, land).open();
            return false;
        });
    }

    @Override
    @NotNull
    public ClaimedLand getOwner() {
        return getLand();
    }
}
