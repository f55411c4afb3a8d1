/*
 * Informs Bukkit listeners that a land's spawn was removed, with the removed coordinate and, when
 * known, the player. It does not implement Cancellable, so listeners cannot stop it, and
 * setExpressionVariables writes only land and player entries through LandsEvent helpers. A single
 * static HandlerList serves every instance.
 */
package me.selsarel.lands.api.events.land.spawn;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.framework.blockutil.impl.OfflineBlockCoordinate;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired when the spawn of a land is removed.
 */
public class LandSpawnRemoveEvent extends LandsEvent {

    private static final HandlerList handlerList = new HandlerList();

    private final Land land;
    private final LandPlayer landPlayer;
    /**
     * The removed spawn position, available through getSpawn but not written to the expression
     * variables.
     */
    private final OfflineBlockCoordinate spawn;

    public LandSpawnRemoveEvent(@NotNull Land land, @Nullable LandPlayer landPlayer, @NotNull OfflineBlockCoordinate spawn) {
        this.land = land;
        this.landPlayer = landPlayer;
        this.spawn = spawn;
    }

    public @NotNull Land getLand() {
        return land;
    }

    public @Nullable LandPlayer getLandPlayer() {
        return landPlayer;
    }

    public @NotNull OfflineBlockCoordinate getSpawn() {
        return spawn;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        // Without a player the vantage is null for both helper calls.
        UUID vantage = landPlayer == null ? null : landPlayer.getUID();
        addVariables("land_", land, builder, vantage);
        addVariables("player_", landPlayer, builder, vantage);
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
