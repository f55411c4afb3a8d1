package me.selsarel.lands.bedrock.player.forms;

import me.selsarel.lands.bedrock.menu.player.LimitationPlaceholders;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.content.limit.text.Limitations;
import me.selsarel.lands.framework.gui.holder.form.AbstractTextForm;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Text-only form that shows the limitations text with its placeholders filled in.
 */
public class PlayerLimitationsForm extends AbstractTextForm {

    public PlayerLimitationsForm(@NotNull AreaFilter filter) {
        super("player_limitations", filter);
        this.init();
    }

    @Override
    @Nullable
    protected String getLimitationsText() {
        // A null text stays null without building replacements. replaceEach swaps each key for the
        // value at the same index and rejects arrays of unequal length.
        return ((Limitations) this.limitations).text == null ? null : StringUtils.replaceEach(((Limitations) this.limitations).text, LimitationPlaceholders.keys, LimitationPlaceholders.createReplacements(this.plugin, (LandPlayerBase) plugin, this.getLanguage()));
    }

    @Override
    protected void setup() {

    }
}
