/*
 * Nation level meaning no level, built like the land version: position 1, an empty name and
 * prefix, and a display name from the value.none message. It equals any other level at position 1.
 */
package me.selsarel.lands.levels;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.levels.structure.NationLevel;
import me.selsarel.lands.core.messages.Messages;

import org.jetbrains.annotations.Nullable;

public class NoneLevel extends NationLevel {

    public NoneLevel() {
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
