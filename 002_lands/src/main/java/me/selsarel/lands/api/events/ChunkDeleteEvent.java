/*
 * Describes a claimed chunk about to be removed from a land: who asked for it (possibly nobody),
 * why, how the unclaim was started, and which world and position it is at. Listeners read the
 * getters and may veto through setCancelled, and setExpressionVariables exposes the same data
 * under prefixed and fixed keys.
 */
package me.selsarel.lands.api.events;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired before a claimed chunk is removed from its land; cancelling it keeps the chunk.
 */
public class ChunkDeleteEvent extends LandsEvent implements Cancellable {

    /**
     * One handler list is shared by every instance. Bukkit finds handlers through the static
     * getHandlerList, so getHandlers must return this same object.
     */
    private static final HandlerList handlerList = new HandlerList();

    /**
     * Null when no player started the unclaim. The expression viewpoint below follows this field.
     */
    private final LandPlayer landPlayer;
    private final DeleteReason reason;
    private final UnclaimType unclaimType;
    private final World world;
    private final Land land;
    private final int x;
    private final int z;
    /**
     * Starts false by Java default, so the unclaim goes ahead unless a listener sets it.
     */
    private boolean cancelled;

    public ChunkDeleteEvent(@Nullable LandPlayer landPlayer, @NotNull DeleteReason reason, @NotNull UnclaimType unclaimType, @NotNull World world, @NotNull Land land, int x, int z) {
        this.landPlayer = landPlayer;
        this.reason = reason;
        this.unclaimType = unclaimType;
        this.world = world;
        this.land = land;
        this.x = x;
        this.z = z;
    }

    public @Nullable LandPlayer getLandPlayer() {
        return landPlayer;
    }

    public @NotNull DeleteReason getReason() {
        return reason;
    }

    public @NotNull UnclaimType getUnclaimType() {
        return unclaimType;
    }

    public @NotNull World getWorld() {
        return world;
    }

    public @NotNull Land getLand() {
        return land;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    /**
     * Read from the world on every call instead of being stored.
     */
    public @NotNull String getWorldName() {
        return world.getName();
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        // The acting player's UID, or null when there is none. Both the player_ and land_ groups
        // are built from this one viewpoint.
        UUID vantage = landPlayer == null ? null : landPlayer.getUID();
        addVariables("player_", landPlayer, builder, vantage);
        addVariable("reason", reason, builder);
        addVariable("unclaim_type", unclaimType, builder);
        addVariables("land_", land, builder, vantage);
        // The position is passed as stored under fixed keys that cannot clash with the prefixed
        // groups. This matters because an ImmutableMap.Builder rejects duplicate keys when it is
        // built.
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

    /**
     * How the chunk came to be unclaimed.
     */
    public enum UnclaimType {
        DEFAULT,
        SELECTION,
        ALL,
        LAND_DELETION
    }
}
