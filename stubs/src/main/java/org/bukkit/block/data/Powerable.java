// Stand-in for the Bukkit server API (org.bukkit.block.data.Powerable): pressure plates and the like.
package org.bukkit.block.data;

public interface Powerable extends BlockData {
    boolean isPowered();

    void setPowered(boolean powered);
}
