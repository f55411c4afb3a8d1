/*
 * An event object that holds only the capture flag, plus a cancelled flag listeners can set. No
 * player or team is stored, so the flag is the sole source of detail.
 */
package me.selsarel.lands.api.events.war.captureflag;

import com.google.common.collect.ImmutableMap;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.war.captureflag.CaptureFlag;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a capture flag is captured by the other team; cancelling it keeps the flag standing.
 */
public class CaptureFlagCapturedEvent extends LandsEvent implements Cancellable {

    private static final HandlerList handlerList = new HandlerList();

    private final CaptureFlag captureFlag;
    /**
     * Starts false; in Bukkit, later listeners see, and may undo, the value set by earlier ones.
     */
    private boolean cancelled;

    public CaptureFlagCapturedEvent(@NotNull CaptureFlag captureFlag) {
        this.captureFlag = captureFlag;
    }

    public @NotNull CaptureFlag getCaptureFlag() {
        return captureFlag;
    }

    /**
     * No player is stored, so the flag group gets a null vantage.
     */
    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        addVariables("flag_", captureFlag, builder, null);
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
