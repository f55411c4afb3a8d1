// Stand-in for the server API: a sapling or mushroom is about to grow into a tree or huge
// mushroom; the blocks are the states it would set.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructureGrowEvent extends WorldEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Location location;
    private final Player player;
    private final List<BlockState> blocks;
    private boolean cancelled;

    /**
     * @param location the sapling or mushroom
     * @param player   the player who used bone meal on it, or null for natural growth
     * @param blocks   the states the structure would set; kept as given (mutable), so the caller
     *                 sets only those left after the event
     */
    public StructureGrowEvent(@NotNull Location location, @Nullable Player player, @NotNull List<BlockState> blocks) {
        super(location.getWorld());
        this.location = location;
        this.player = player;
        this.blocks = blocks;
    }

    @NotNull
    public Location getLocation() {
        return location;
    }

    @Nullable
    public Player getPlayer() {
        return player;
    }

    @NotNull
    public List<BlockState> getBlocks() {
        return blocks;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
