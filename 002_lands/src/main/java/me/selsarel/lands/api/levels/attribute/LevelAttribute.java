package me.selsarel.lands.api.levels.attribute;

import me.selsarel.lands.api.memberholder.MemberHolder;

import org.jetbrains.annotations.NotNull;

/**
 * Something a level gives its holder, e.g. more chunks or effects.
 */
public abstract class LevelAttribute {

    protected final String name;
    protected final String description;

    protected LevelAttribute(@NotNull String name, @NotNull String description) {
        this.name = name;
        this.description = description;
    }

    public @NotNull String getName() {
        return name;
    }

    /**
     * The description shown in the level menu.
     */
    public @NotNull String getAttributeDescription() {
        return description;
    }

    /**
     * Whether the attribute does something for the holder; every holder of the level by default.
     */
    public boolean shouldApply(@NotNull MemberHolder holder) {
        return true;
    }
}
