// Stand-in for the Bukkit server API (org.bukkit.potion.PotionEffect): an effect of a type, for a duration, at a level.
package org.bukkit.potion;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A potion effect that only holds the type, duration, amplifier and flags it is given. Unlike
 * Bukkit, the three-argument constructor here makes the effect ambient (Bukkit defaults ambient to
 * false), and no argument is checked.
 */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;

    public PotionEffect(@NotNull PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, true, true);
    }

    public PotionEffect(@NotNull PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
    }

    public @NotNull PotionEffectType getType() {
        return type;
    }

    /** In ticks. */
    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean hasParticles() {
        return particles;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PotionEffect)) {
            return false;
        }
        PotionEffect other = (PotionEffect) o;
        return type == other.type && duration == other.duration && amplifier == other.amplifier && ambient == other.ambient && particles == other.particles;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier, ambient, particles);
    }

    @Override
    public String toString() {
        return type.getName() + (amplifier > 0 ? " x" + (amplifier + 1) : "") + ", " + duration + "t";
    }
}
