package me.selsarel.lands.api.player;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiPredicate;

import me.selsarel.lands.api.blockworks.BlockCoordinate;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.player.claiming.ClaimResult;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The area a player has selected with the selection tool, between two corners.
 */
public interface Selection {

    @Nullable BlockCoordinate getPos1();

    @Nullable BlockCoordinate getPos2();

    void setPos1(Location location);

    void setPos2(Location location);

    /**
     * Whether both corners are set.
     */
    boolean isComplete();

    /**
     * Whether the selection can be claimed; tells the player why not if error is set.
     */
    boolean isValid(boolean error);

    /**
     * The number of blocks of the selection.
     */
    int getSize();

    Collection<? extends ChunkCoordinate> getChunks();

    /**
     * The chunks of the selection whose coordinates pass the filter.
     */
    Collection<? extends ChunkCoordinate> getChunks(@NotNull BiPredicate<Integer, Integer> filter);

    boolean hasChunk(int x, int z);

    /**
     * Claims the chunks of the selection for the land.
     */
    @NotNull CompletableFuture<ClaimResult> claim(@NotNull Land land, boolean error, boolean force);

    /**
     * Shows the borders of the selection now.
     */
    void spawnParticles();

    /**
     * Stops showing the selection.
     */
    void disable();
}
