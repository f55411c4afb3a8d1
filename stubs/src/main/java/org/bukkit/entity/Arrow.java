// Stand-in for the Bukkit server API (org.bukkit.entity.Arrow).
package org.bukkit.entity;

public interface Arrow extends Projectile {
}
