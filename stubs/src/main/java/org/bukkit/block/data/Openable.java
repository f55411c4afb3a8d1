// Stand-in for the Bukkit server API (org.bukkit.block.data.Openable): doors, gates, trapdoors.
package org.bukkit.block.data;

public interface Openable extends BlockData {
    boolean isOpen();

    void setOpen(boolean open);
}
