/*
 * Shows one land's stats as text with no buttons. It is built on the root form type, which takes
 * only the player and no save context.
 */
package me.selsarel.lands.land.form;

import me.selsarel.lands.core.gui.element.description.form.FormDescription;
import me.selsarel.lands.core.gui.form.type.AbstractRootForm;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.land.LandMenu;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandStatsForm extends AbstractRootForm {

    private final ClaimedLand land;

    public LandStatsForm(@NotNull PlayerContext player, ClaimedLand land) {
        super("land_stats", player);
        this.land = land;

        init();
    }

    @Override
    protected @Nullable
    String getStatsText() {
        // A null ownershipStatus gives null. Otherwise each entry of LandMenu.PLACEHOLDERS is
        // replaced by the value at the same position in getPlaceholderValues, which is computed
        // for this land, player and language.
        return ((FormDescription) this.description).ownershipStatus == null ? null : StringUtils.replaceEach(((FormDescription) this.description).ownershipStatus, LandMenu.PLACEHOLDERS, LandMenu.getPlaceholderValues(this.land, (PlayerLandData) this.player, getLanguage()));
    }

    @Override
    protected void buildButtons() {
    }
}
