// Stand-in for the server API: a player has typed a chat line. Unless cancelled, the server
// sends the (possibly changed) message to the recipients left in the set.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {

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

    private final Set<Player> recipients;
    private String message;
    private boolean cancelled;

    /**
     * @param recipients who will see the message; kept as given, so handlers may remove players
     *                   from it (or get an UnsupportedOperationException when it is unmodifiable)
     */
    public AsyncPlayerChatEvent(@NotNull Player player, @NotNull String message, @NotNull Set<Player> recipients) {
        super(player);
        this.message = message;
        this.recipients = recipients;
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    public void setMessage(@NotNull String message) {
        this.message = message;
    }

    @NotNull
    public Set<Player> getRecipients() {
        return recipients;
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
