// Stand-in for the Bukkit server API (org.bukkit.block.Biome); the stand-in worlds are all plains.
package org.bukkit.block;

public enum Biome {
    PLAINS
}
