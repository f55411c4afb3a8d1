// Stand-in for the Bukkit server API (org.bukkit.block.data.type.Chest): chest block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.jetbrains.annotations.NotNull;

public interface Chest extends Directional {
    /** Which half of a double chest this is, or SINGLE. */
    @NotNull Type getType();

    void setType(@NotNull Type type);

    enum Type {
        SINGLE,
        LEFT,
        RIGHT
    }
}
