/*
 * Carries a pending rename of a land, holding both the current name and the new name together with
 * the player who asked for it, if any. Listeners may veto the rename. The expression hook
 * publishes the player, the land and both names.
 */
package me.selsarel.lands.api.events;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired before a land is renamed; cancelling it keeps the old name.
 */
public class LandRenameEvent extends LandsEvent implements Cancellable {

    /**
     * One handler list for every instance. Bukkit looks it up through the static getHandlerList.
     */
    private static final HandlerList handlerList = new HandlerList();

    private final LandPlayer landPlayer;
    private final Land land;
    /**
     * Set once in the constructor and never re-read from the land, so it keeps the name that was
     * passed in even if the land's name changes later.
     */
    private final String currentName;
    private final String newName;
    /**
     * False by default, so the rename takes effect unless a listener cancels it.
     */
    private boolean cancelled;

    public LandRenameEvent(@Nullable LandPlayer landPlayer, @NotNull Land land, @NotNull String currentName, @NotNull String newName) {
        this.landPlayer = landPlayer;
        this.land = land;
        this.currentName = currentName;
        this.newName = newName;
    }

    public @Nullable LandPlayer getLandPlayer() {
        return landPlayer;
    }

    public @NotNull Land getLand() {
        return land;
    }

    public @NotNull String getCurrentName() {
        return currentName;
    }

    public @NotNull String getNewName() {
        return newName;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        // The renaming player's UID, or null when there is none. It is the shared viewpoint for
        // the player_ and land_ groups.
        UUID vantage = landPlayer == null ? null : landPlayer.getUID();
        addVariables("player_", landPlayer, builder, vantage);
        addVariables("land_", land, builder, vantage);
        // Both names go in under fixed keys, so expressions can compare the old name with the new
        // one.
        addVariable("current_name", currentName, builder);
        addVariable("new_name", newName, builder);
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
