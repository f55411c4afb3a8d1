// Stand-in for the server API: a thrown splash potion breaks and is about to affect the living
// entities around it, each by its intensity (0 = no effect, 1 = full effect).
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class PotionSplashEvent extends EntityEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Map<LivingEntity, Double> intensities;

    /**
     * @param intensities each affected entity with its intensity; kept as given (mutable), so
     *                    setIntensity changes it
     */
    public PotionSplashEvent(@NotNull ThrownPotion potion, @NotNull Map<LivingEntity, Double> intensities) {
        super(potion);
        this.intensities = intensities;
    }

    @NotNull
    public ThrownPotion getPotion() {
        return (ThrownPotion) entity;
    }

    /**
     * A copy of the affected entities.
     */
    @NotNull
    public Collection<LivingEntity> getAffectedEntities() {
        return new ArrayList<>(intensities.keySet());
    }

    /**
     * The intensity for the entity, 0 when it is not affected.
     */
    public double getIntensity(@NotNull LivingEntity entity) {
        return intensities.getOrDefault(entity, 0.0D);
    }

    /**
     * Sets the intensity for an entity, clamped to 0..1.
     */
    public void setIntensity(@NotNull LivingEntity entity, double intensity) {
        intensities.put(entity, Math.max(0.0D, Math.min(1.0D, intensity)));
    }
}
