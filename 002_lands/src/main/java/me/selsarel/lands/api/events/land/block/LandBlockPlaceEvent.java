/*
 * Puts a pending placement of a LandBlock, with the player if any, before Bukkit listeners, which
 * may cancel it. It holds no Land field, so setExpressionVariables writes only player entries and
 * the block type into the Guava builder. A single static HandlerList serves all instances.
 */
package me.selsarel.lands.api.events.land.block;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.land.block.LandBlock;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired before a land block (main block, capture flag...) is placed; cancelling it places nothing.
 */
public class LandBlockPlaceEvent extends LandsEvent implements Cancellable {

    private static final HandlerList handlerList = new HandlerList();

    /**
     * Null when no player placed the block, which makes the vantage in setExpressionVariables null
     * as well.
     */
    private final LandPlayer landPlayer;
    private final LandBlock landBlock;
    private boolean cancelled;

    public LandBlockPlaceEvent(@Nullable LandPlayer landPlayer, @NotNull LandBlock landBlock) {
        this.landPlayer = landPlayer;
        this.landBlock = landBlock;
    }

    public @Nullable LandPlayer getLandPlayer() {
        return landPlayer;
    }

    public @NotNull LandBlock getLandBlock() {
        return landBlock;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        UUID vantage = landPlayer == null ? null : landPlayer.getUID();
        addVariables("player_", landPlayer, builder, vantage);
        // Only the block's type goes into the map, read from landBlock when the variables are
        // built rather than at construction.
        addVariable("block_type", landBlock.getType(), builder);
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
