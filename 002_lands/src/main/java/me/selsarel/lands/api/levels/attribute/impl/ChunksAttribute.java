/*
 * Holds one chunk count, fixed when the attribute is built and read back through getValue.
 */
package me.selsarel.lands.api.levels.attribute.impl;

import me.selsarel.lands.api.levels.attribute.LevelAttribute;

import org.jetbrains.annotations.NotNull;

/**
 * More chunks a land of the level may claim.
 */
public class ChunksAttribute extends LevelAttribute {

    private final int chunks;

    public ChunksAttribute(@NotNull String name, @NotNull String description, int chunks) {
        super(name, description);
        this.chunks = chunks;
    }

    /**
     * Returns the count exactly as passed in, with no range applied.
     */
    public int getValue() {
        return chunks;
    }
}
