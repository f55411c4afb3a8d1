/*
 * Reports a chunk already claimed for a land in a given land world, together with the claiming
 * player if there was one. It has no cancel flag, so listeners can only react to it.
 * setExpressionVariables exposes the player, the land and the chunk position.
 */
package me.selsarel.lands.api.events;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.LandWorld;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired after a chunk was claimed for a land.
 */
public class ChunkPostClaimEvent extends LandsEvent {

    /**
     * Shared by all instances and returned from both the instance getter and the static getter, as
     * Bukkit's handler lookup requires.
     */
    private static final HandlerList handlerList = new HandlerList();

    /**
     * Null when no player made the claim. For example, with a null player the vantage below is
     * null as well.
     */
    private final LandPlayer landPlayer;
    private final Land land;
    private final LandWorld landWorld;
    private final int x;
    private final int z;

    public ChunkPostClaimEvent(@Nullable LandPlayer landPlayer, @NotNull Land land, @NotNull LandWorld landWorld, int x, int z) {
        this.landPlayer = landPlayer;
        this.land = land;
        this.landWorld = landWorld;
        this.x = x;
        this.z = z;
    }

    public @Nullable LandPlayer getLandPlayer() {
        return landPlayer;
    }

    public @NotNull Land getLand() {
        return land;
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
        // The same viewpoint is passed to both the player_ group and the land_ group.
        UUID vantage = landPlayer == null ? null : landPlayer.getUID();
        addVariables("player_", landPlayer, builder, vantage);
        addVariables("land_", land, builder, vantage);
        // The chunk position goes in under unprefixed keys, which cannot collide with the player_
        // and land_ groups.
        addVariable("chunk_x", x, builder);
        addVariable("chunk_z", z, builder);
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
