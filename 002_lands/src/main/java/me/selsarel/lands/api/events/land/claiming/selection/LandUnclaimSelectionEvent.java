/*
 * Gives Bukkit listeners the land, the acting player, that player's Selection and the chunk
 * coordinates about to be unclaimed, and lets them cancel the unclaim. Getters return the stored
 * objects unchanged, while setExpressionVariables adds land and player entries through LandsEvent
 * helpers and a chunk count through the builder itself. A single static HandlerList backs every
 * instance.
 */
package me.selsarel.lands.api.events.land.claiming.selection;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import java.util.Set;

import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.player.Selection;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before the chunks of a selection are unclaimed from a land; cancelling it unclaims none of
 * them.
 */
public class LandUnclaimSelectionEvent extends LandsEvent implements Cancellable {

    private static final HandlerList handlerList = new HandlerList();

    private final Land land;
    private final LandPlayer landPlayer;
    private final Selection selection;
    /**
     * The set is kept by reference, so the caller and every listener see the same instance through
     * getCoordinates.
     */
    private final Set<ChunkCoordinate> coordinates;
    private boolean cancelled;

    public LandUnclaimSelectionEvent(@NotNull Land land, @NotNull LandPlayer landPlayer, @NotNull Selection selection, @NotNull Set<ChunkCoordinate> coordinates) {
        this.land = land;
        this.landPlayer = landPlayer;
        this.selection = selection;
        this.coordinates = coordinates;
    }

    public @NotNull Land getLand() {
        return land;
    }

    public @NotNull LandPlayer getLandPlayer() {
        return landPlayer;
    }

    public @NotNull Selection getSelection() {
        return selection;
    }

    public @NotNull Set<ChunkCoordinate> getCoordinates() {
        return coordinates;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        UUID vantage = landPlayer.getUID();
        addVariables("land_", land, builder, vantage);
        addVariables("player_", landPlayer, builder, vantage);
        // Counts the coordinate set, not the Selection, so 5 coordinates give chunks mapped to 5;
        // because Guava's builder throws on duplicate keys when built, the key must stay unique.
        builder.put("chunks", coordinates.size());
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
