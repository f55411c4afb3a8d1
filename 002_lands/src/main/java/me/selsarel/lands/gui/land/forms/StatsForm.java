/*
 * Read-only Bedrock form that shows a land's statistics as its content text and has no buttons.
 * Unlike the other land forms, its constructor stores the land directly instead of calling
 * accepts, and it takes a single AreaFilter.
 */
package me.selsarel.lands.gui.land.forms;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.bedrock.sync.land.LandClaimant;
import me.selsarel.lands.ui.land.settings.LandSettingsMenu;

public class StatsForm extends SimpleFormMenu implements LandClaimant {
    private ClaimedLand land;

    public StatsForm(@NotNull AreaFilter areaFilter, ClaimedLand land) {
        super("land_stats", areaFilter);
        this.land = land;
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
    @Nullable
    protected String getContent() {
        // When the layout has no content, the form has none. Otherwise the
        // LandSettingsMenu.placeholders are replaced pairwise with values built for this land and
        // viewer, and the result then passes through applyPlaceholders.
        return layout.content == null ? null : applyPlaceholders(StringUtils.replaceEach(layout.content, LandSettingsMenu.placeholders, LandSettingsMenu.buildPlaceholders(land, (LandPlayerBase) viewer, getMessages())));
    }

    @Override
    protected void addButtons() {

    }

    @Override
    @NotNull
    public ClaimedLand getOwner() {
        return getLand();
    }
}
