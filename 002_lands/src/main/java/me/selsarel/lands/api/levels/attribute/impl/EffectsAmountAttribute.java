package me.selsarel.lands.api.levels.attribute.impl;

import me.selsarel.lands.api.levels.attribute.LevelAttribute;

import org.jetbrains.annotations.NotNull;

/**
 * How many of the nation's effects may be active at once.
 */
public class EffectsAmountAttribute extends LevelAttribute {

    private final int amount;

    public EffectsAmountAttribute(@NotNull String name, @NotNull String description, int amount) {
        super(name, description);
        this.amount = amount;
    }

    public int getValue() {
        return amount;
    }
}
