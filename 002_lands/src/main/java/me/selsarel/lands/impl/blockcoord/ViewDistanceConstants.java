/*
 * Computes block and chunk distances from the server view distance once, when the class first
 * loads, so the Bukkit server must already exist then.
 */
package me.selsarel.lands.impl.blockcoord;

import org.bukkit.Bukkit;

public class ViewDistanceConstants {
    public static final int viewDistance = Bukkit.getServer().getViewDistance();
    /**
     * Integer division runs first: a view distance of 7 gives 7 / 2 = 3, then 3 * 16 = 48 blocks,
     * not 56.
     */
    public static final int halfViewDistanceBlocks = Bukkit.getServer().getViewDistance() / 2 * 16;
    public static int loadDistanceBlocks = (Bukkit.getServer().getViewDistance() + 2) * 16;
    public static final int loadDistanceChunks = Bukkit.getServer().getViewDistance() + 2;
    public static final int fullViewDistanceBlocks = Bukkit.getServer().getViewDistance() * 2 * 16;
    public static final int minHeight = -64;
    public static final int maxHeight = 319;
}
