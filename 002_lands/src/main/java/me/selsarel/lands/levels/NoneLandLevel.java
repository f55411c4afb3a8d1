/*
 * Land level meaning no level: position 1, an empty name and prefix, and a localized name taken
 * from the value.none message for the given filter.
 */
package me.selsarel.lands.levels;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.core.messages.Messages;

import org.jetbrains.annotations.Nullable;

public class NoneLandLevel extends LandLevel {

    public NoneLandLevel() {
        super(1, "");
    }

    @Override
    public String getPrefix() {
        return "";
    }

    @Override
    public String getLocalizedName(@Nullable AreaFilter filter) {
        return Messages.getMessages(filter).getString("value.none");
    }
}
