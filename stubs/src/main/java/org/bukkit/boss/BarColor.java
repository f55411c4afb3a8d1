// Stand-in for the Bukkit server API (org.bukkit.boss.BarColor): boss bar colours (also named by settings).
package org.bukkit.boss;

public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
