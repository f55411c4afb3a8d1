// Stand-in for the Bukkit server API (org.bukkit.potion.PotionEffectType): the kinds of potion effect, looked up by
// name (level rewards in the settings name them).
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Potion effect types looked up by name, case ignored, from a static map that each constant fills
 * as it is created. Only these eight types exist here, so getByName gives null for other Bukkit
 * types such as POISON.
 */
public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = register("SPEED");
    public static final PotionEffectType FAST_DIGGING = register("FAST_DIGGING");
    public static final PotionEffectType INCREASE_DAMAGE = register("INCREASE_DAMAGE");
    public static final PotionEffectType JUMP = register("JUMP");
    public static final PotionEffectType REGENERATION = register("REGENERATION");
    public static final PotionEffectType DAMAGE_RESISTANCE = register("DAMAGE_RESISTANCE");
    public static final PotionEffectType FIRE_RESISTANCE = register("FIRE_RESISTANCE");
    public static final PotionEffectType NIGHT_VISION = register("NIGHT_VISION");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    private static PotionEffectType register(String name) {
        PotionEffectType type = new PotionEffectType(name);
        BY_NAME.put(name, type);
        return type;
    }

    public @NotNull String getName() {
        return name;
    }

    /** The type of the name, ignoring case; null if none. */
    public static @Nullable PotionEffectType getByName(@NotNull String name) {
        return BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    public static PotionEffectType @NotNull [] values() {
        return BY_NAME.values().toArray(new PotionEffectType[0]);
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + name + "]";
    }
}
