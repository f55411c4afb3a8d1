// Stand-in for the Bukkit server API (org.bukkit.projectiles.ProjectileSource): who or what shot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
