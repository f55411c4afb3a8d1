/*
 * An event object for a nation rename that holds the nation, its current and proposed names and,
 * when known, the player who asked. Listeners may veto the rename through the cancelled flag. The
 * names are final, so a listener cannot change the new name, only reject it.
 */
package me.selsarel.lands.api.events.nation.edit;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired before a nation is renamed; cancelling it keeps the old name.
 */
public class NationRenameEvent extends LandsEvent implements Cancellable {

    private static final HandlerList handlerList = new HandlerList();

    private final Nation nation;
    private final String currentName;
    private final String newName;
    /**
     * Null when no player is given; the vantage below is derived from it.
     */
    private final LandPlayer landPlayer;
    private boolean cancelled;

    public NationRenameEvent(@NotNull Nation nation, @NotNull String currentName, @NotNull String newName, @Nullable LandPlayer landPlayer) {
        this.nation = nation;
        this.currentName = currentName;
        this.newName = newName;
        this.landPlayer = landPlayer;
    }

    public @NotNull Nation getNation() {
        return nation;
    }

    public @NotNull String getCurrentName() {
        return currentName;
    }

    public @NotNull String getNewName() {
        return newName;
    }

    public @Nullable LandPlayer getLandPlayer() {
        return landPlayer;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        // The player's UUID becomes the vantage for both the nation and the player groups. A
        // rename with no player passes null to both.
        UUID vantage = landPlayer == null ? null : landPlayer.getUID();
        addVariables("nation_", nation, builder, vantage);
        addVariable("current_name", currentName, builder);
        addVariable("new_name", newName, builder);
        // landPlayer is passed even when it is null, so handling of a missing player rests with
        // addVariables.
        addVariables("player_", landPlayer, builder, vantage);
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
