// Stand-in for the Bukkit server API (org.bukkit.entity.LivingEntity): an entity with health and potion effects.
package org.bukkit.entity;

import java.util.Collection;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LivingEntity extends Entity {
    double getHealth();

    void setHealth(double health);

    double getMaxHealth();

    @NotNull Location getEyeLocation();

    /** The first block along the line of sight within maxDistance that is not in transparent (air when null). */
    @NotNull Block getTargetBlock(@Nullable Set<Material> transparent, int maxDistance);

    @Nullable EntityEquipment getEquipment();

    boolean addPotionEffect(@NotNull PotionEffect effect);

    void removePotionEffect(@NotNull PotionEffectType type);

    boolean hasPotionEffect(@NotNull PotionEffectType type);

    @NotNull Collection<PotionEffect> getActivePotionEffects();

    /** The player who dealt the killing blow, or null. */
    @Nullable Player getKiller();

    boolean isGliding();

    void setGliding(boolean gliding);
}
