// Stand-in for the Bukkit server API (org.bukkit.entity.AreaEffectCloud): a lingering potion cloud.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.BoundingBox;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AreaEffectCloud extends Entity {
    @NotNull BoundingBox getBoundingBox();

    @NotNull List<PotionEffect> getCustomEffects();

    @Nullable ProjectileSource getSource();
}
