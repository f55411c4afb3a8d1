// Stand-in for the Bukkit server API (org.bukkit.boss.BarStyle): how a boss bar is divided (also named by settings).
package org.bukkit.boss;

public enum BarStyle {
    SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20
}
