/*
 * Carries a pending claim of one chunk for a land, naming the land world, the position and the
 * claiming player if there is one. Unlike the post-claim event it holds a cancel flag. The
 * constructor takes the land first and the player second, the reverse of ChunkPostClaimEvent, so
 * callers must keep the argument order straight.
 */
package me.selsarel.lands.api.events;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.LandWorld;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired before a chunk is claimed for a land; cancelling it stops the claim.
 */
public class ChunkPreClaimEvent extends LandsEvent implements Cancellable {

    /**
     * Static and shared, because Bukkit resolves handlers through getHandlerList rather than
     * through a particular instance.
     */
    private static final HandlerList handlerList = new HandlerList();

    private final Land land;
    /**
     * Null for a claim that no player made.
     */
    private final LandPlayer landPlayer;
    private final LandWorld landWorld;
    private final int x;
    private final int z;
    /**
     * False until a listener sets it, so by default the claim proceeds.
     */
    private boolean cancelled;

    public ChunkPreClaimEvent(@NotNull Land land, @Nullable LandPlayer landPlayer, @NotNull LandWorld landWorld, int x, int z) {
        this.land = land;
        this.landPlayer = landPlayer;
        this.landWorld = landWorld;
        this.x = x;
        this.z = z;
    }

    public @NotNull Land getLand() {
        return land;
    }

    public @Nullable LandPlayer getLandPlayer() {
        return landPlayer;
    }

    public @NotNull LandWorld getLandWorld() {
        return landWorld;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        // The claiming player's UID, or null when there is none. It is used as the viewpoint for
        // both variable groups.
        UUID vantage = landPlayer == null ? null : landPlayer.getUID();
        // The land group is added before the player group here. The order does not matter for
        // keys, because the prefixes differ.
        addVariables("land_", land, builder, vantage);
        addVariables("player_", landPlayer, builder, vantage);
        addVariable("chunk_x", x, builder);
        addVariable("chunk_z", z, builder);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
