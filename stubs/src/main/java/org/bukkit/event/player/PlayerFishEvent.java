// Stand-in for the server API: a player's fishing hook catches something (an entity or a fish).
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike Bukkit's PlayerFishEvent, this stub carries no fishing state and no experience to drop.
 */
public class PlayerFishEvent extends PlayerEvent implements Cancellable {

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

    private final Entity caught;
    private final FishHook hook;
    private boolean cancelled;

    public PlayerFishEvent(@NotNull Player player, @Nullable Entity caught, @NotNull FishHook hook) {
        super(player);
        this.caught = caught;
        this.hook = hook;
    }

    /**
     * The entity caught, or null when nothing was.
     */
    @Nullable
    public Entity getCaught() {
        return caught;
    }

    @NotNull
    public FishHook getHook() {
        return hook;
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
