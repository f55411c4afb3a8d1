// Stand-in for the Bukkit server API (org.bukkit.Statistic): counters the server keeps per player.
package org.bukkit;

public enum Statistic {
    /** Despite the name, counted in ticks. */
    PLAY_ONE_MINUTE
}
