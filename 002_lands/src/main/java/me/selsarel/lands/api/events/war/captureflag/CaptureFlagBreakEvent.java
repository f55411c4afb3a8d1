/*
 * An event object for a capture flag being broken, holding the flag, the player who broke it if
 * there is one, and the reason. It cannot be cancelled. The nested enum lists the ways a flag can
 * be removed and also implements LandBlockRemovalReason, so it can be passed wherever that type is
 * expected.
 */
package me.selsarel.lands.api.events.war.captureflag;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.land.block.removalreason.LandBlockRemovalReason;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.war.captureflag.CaptureFlag;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A capture flag is broken; the reason tells how.
 */
public class CaptureFlagBreakEvent extends LandsEvent {

    private static final HandlerList handlerList = new HandlerList();

    private final CaptureFlag captureFlag;
    private final LandPlayer breaker;
    private final BreakReason reason;

    public CaptureFlagBreakEvent(@NotNull CaptureFlag captureFlag, @Nullable LandPlayer breaker, @NotNull BreakReason reason) {
        this.captureFlag = captureFlag;
        this.breaker = breaker;
        this.reason = reason;
    }

    public @NotNull CaptureFlag getCaptureFlag() {
        return captureFlag;
    }

    public @Nullable LandPlayer getBreaker() {
        return breaker;
    }

    public @NotNull BreakReason getReason() {
        return reason;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        // A null breaker gives a null vantage; a flag broken with no player passes null to both
        // the flag and the breaker groups.
        UUID vantage = breaker == null ? null : breaker.getUID();
        addVariables("flag_", captureFlag, builder, vantage);
        addVariables("breaker_", breaker, builder, vantage);
        // The reason goes in as the enum value itself.
        addVariable("reason", reason, builder);
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }

    /**
     * How a capture flag came to be broken.
     */
    public enum BreakReason implements LandBlockRemovalReason {
        BLOCK_BREAK,
        EXPLOSION,
        /**
         * CAPTURED sits beside physical causes such as BLOCK_BREAK and EXPLOSION, so a listener
         * must switch on the reason to tell them apart.
         */
        CAPTURED,
        DEFENDER_LOGOUT,
        WAR_END
    }
}
