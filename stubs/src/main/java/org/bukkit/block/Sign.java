// Stand-in for the Bukkit server API (org.bukkit.block.Sign): the four text lines of a sign block.
package org.bukkit.block;

import org.jetbrains.annotations.NotNull;

public interface Sign extends TileState {
    @NotNull String[] getLines();

    @NotNull String getLine(int index);

    void setLine(int index, @NotNull String line);
}
