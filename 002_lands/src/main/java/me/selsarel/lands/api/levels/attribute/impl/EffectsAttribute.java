package me.selsarel.lands.api.levels.attribute.impl;

import java.util.List;

import org.bukkit.potion.PotionEffect;
import me.selsarel.lands.api.levels.attribute.LevelAttribute;

import org.jetbrains.annotations.NotNull;

/**
 * Potion effects the members of a nation of the level can switch on.
 */
public class EffectsAttribute extends LevelAttribute {

    private final List<PotionEffect> effects;

    public EffectsAttribute(@NotNull String name, @NotNull String description, List<PotionEffect> effects) {
        super(name, description);
        this.effects = effects;
    }

    public List<PotionEffect> getEffects() {
        return effects;
    }
}
