// Stand-in for the Bukkit server API (org.bukkit.entity.ThrownPotion): a splash potion in flight.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.potion.PotionEffect;
import org.jetbrains.annotations.NotNull;

public interface ThrownPotion extends Projectile {
    @NotNull Collection<PotionEffect> getEffects();
}
