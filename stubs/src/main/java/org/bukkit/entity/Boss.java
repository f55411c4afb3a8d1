// Stand-in for the Bukkit server API (org.bukkit.entity.Boss): a boss mob (wither, ender dragon).
package org.bukkit.entity;

public interface Boss extends Entity {
}
