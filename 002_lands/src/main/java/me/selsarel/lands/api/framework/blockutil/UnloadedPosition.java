package me.selsarel.lands.api.framework.blockutil;

import org.jetbrains.annotations.NotNull;

/**
 * A position in a world that need not be loaded; the world is known by name only.
 */
public interface UnloadedPosition {

    @NotNull String getWorldName();

    int getBlockX();

    int getBlockY();

    int getBlockZ();

    default int getChunkX() {
        return getBlockX() >> 4;
    }

    default int getChunkZ() {
        return getBlockZ() >> 4;
    }
}
