/*
 * Read-only view of a chunk record: its position, time stamp, was-free flag, world name and land
 * name.
 */
package me.selsarel.lands.impl.blockcoord.chunk;

import org.jetbrains.annotations.NotNull;

public interface ChunkInfo {

    long getTime();

    boolean isWasFree();

    int getX();

    int getZ();

    @NotNull
    String getWorldName();

    @NotNull
    String getLandName();
}
