/*
 * Shows the viewer's limitations on a Bedrock simple form with no buttons, filling the layout text
 * with limitation values.
 */
package me.selsarel.lands.bedrock.player.forms;

import me.selsarel.lands.bedrock.menu.player.LimitationPlaceholders;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.model.state.form.FormLayout;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlayerLimitationsForm extends SimpleFormMenu {

    public PlayerLimitationsForm(@NotNull AreaFilter filter) {
        super("player_limitations", filter);
        this.init();
    }

    @Override
    @Nullable
    protected String getContent() {
        // Null layout content gives null. Otherwise the usual placeholders are applied first, then
        // each key in LimitationPlaceholders.keys is replaced by the value at the same index,
        // built for the viewer cast to LandPlayerBase. With Commons Lang, the keys and values
        // arrays must have the same length.
        return this.layout.content == null ? null : StringUtils.replaceEach(applyPlaceholders(this.layout.content), LimitationPlaceholders.keys, LimitationPlaceholders.createReplacements(this.viewer, (LandPlayerBase) viewer, this.getMessages()));
    }

    @Override
    protected void addButtons() {

    }
}
