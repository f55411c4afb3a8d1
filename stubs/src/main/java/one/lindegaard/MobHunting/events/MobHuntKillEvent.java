// Stand-in for MobHunting's API (one.lindegaard.MobHunting.events.MobHuntKillEvent): fired before
// MobHunting rewards a player for a kill; a cancelled event means no reward.
package one.lindegaard.MobHunting.events;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class MobHuntKillEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Entity killedEntity;
    private boolean cancelled;

    public MobHuntKillEvent(@NotNull Player player, @NotNull Entity killedEntity) {
        this.player = player;
        this.killedEntity = killedEntity;
    }

    /** The player who killed and would be rewarded. */
    @NotNull
    public Player getPlayer() {
        return player;
    }

    @NotNull
    public Entity getKilledEntity() {
        return killedEntity;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
