// Stand-in for the server API: a player with the Bad Omen effect enters a village and is about to
// start a raid.
package org.bukkit.event.raid;

import org.bukkit.Raid;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * This stub extends Event directly, so it has no world, unlike Bukkit's, which extends RaidEvent.
 */
public class RaidTriggerEvent extends Event implements Cancellable {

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

    private final Raid raid;
    private final Player player;
    private boolean cancelled;

    public RaidTriggerEvent(@NotNull Raid raid, @NotNull Player player) {
        this.raid = raid;
        this.player = player;
    }

    @NotNull
    public Raid getRaid() {
        return raid;
    }

    @NotNull
    public Player getPlayer() {
        return player;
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
