/*
 * Offers a pending change of a land to a new LandType to Bukkit listeners, with the player behind
 * it when there is one. setExpressionVariables writes land, player and target type entries into a
 * Guava map builder via LandsEvent helpers. The cancelled flag set by listeners is read back
 * through isCancelled, and a single static HandlerList serves every instance.
 */
package me.selsarel.lands.api.events.land;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired before a land is converted to another land type; cancelling it leaves the land unchanged.
 */
public class LandConvertEvent extends LandsEvent implements Cancellable {

    private static final HandlerList handlerList = new HandlerList();

    private final Land land;
    private final LandPlayer landPlayer;
    /**
     * The type the land is to become.
     */
    private final LandType landType;
    private boolean cancelled;

    public LandConvertEvent(@NotNull Land land, @Nullable LandPlayer landPlayer, @NotNull LandType landType) {
        this.land = land;
        this.landPlayer = landPlayer;
        this.landType = landType;
    }

    public @NotNull Land getLand() {
        return land;
    }

    public @Nullable LandPlayer getLandPlayer() {
        return landPlayer;
    }

    public @NotNull LandType getLandType() {
        return landType;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        // With no player the vantage is null, and addVariables still receives the null player, so
        // the player entries depend on how that helper treats null.
        UUID vantage = landPlayer == null ? null : landPlayer.getUID();
        addVariables("land_", land, builder, vantage);
        addVariables("player_", landPlayer, builder, vantage);
        addVariable("land_type", landType, builder);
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
