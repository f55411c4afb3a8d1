// Stand-in for the Bukkit server API (org.bukkit.entity.Projectile): something shot or thrown.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;
import org.jetbrains.annotations.Nullable;

public interface Projectile extends Entity {
    @Nullable ProjectileSource getShooter();
}
