// Stand-in for the Bukkit server API (org.bukkit.block.data.Rotatable): block data turned to one of 16 faces.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;
import org.jetbrains.annotations.NotNull;

public interface Rotatable extends BlockData {
    @NotNull BlockFace getRotation();

    void setRotation(@NotNull BlockFace rotation);
}
