// Stand-in for the server API: a hanging entity (painting, item frame) is about to break.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class HangingBreakEvent extends HangingEvent implements Cancellable {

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

    private final RemoveCause cause;
    private boolean cancelled;

    public HangingBreakEvent(@NotNull Hanging hanging, @NotNull RemoveCause cause) {
        super(hanging);
        this.cause = cause;
    }

    @NotNull
    public RemoveCause getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public enum RemoveCause {
        EXPLOSION,
        // the block it hangs on is gone
        PHYSICS
    }
}
