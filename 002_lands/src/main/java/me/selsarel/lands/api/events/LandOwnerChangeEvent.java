/*
 * Carries a pending change of owner, for a whole land or for one of its areas, to the target
 * player. It records who started the change, if anyone, and why. As a TargetableEvent it exposes
 * the new owner through getTargetUID. Listeners may veto the change, and setExpressionVariables
 * publishes the land, the area name, the initiator, the target and the reason.
 */
package me.selsarel.lands.api.events;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.events.internal.plugin.TargetableEvent;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.api.land.Land;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired before the owner of a land, or of one of its areas (area not null), changes to the target
 * player.
 */
public class LandOwnerChangeEvent extends LandsEvent implements Cancellable, TargetableEvent {

    /**
     * Static and shared by every instance, and returned by both the instance getter and the static
     * getter as Bukkit requires.
     */
    private static final HandlerList handlerList = new HandlerList();

    private final Land land;
    private final Area area;
    /**
     * Null when the change had no acting player. It is also the viewpoint for the land variables.
     */
    private final UUID initiator;
    private final UUID target;
    /**
     * Marked not null, unlike the initiator, so every change carries one of the Reason constants.
     */
    private final Reason reason;
    /**
     * Starts false, so the owner change goes ahead unless a listener sets it.
     */
    private boolean cancelled;

    public LandOwnerChangeEvent(@NotNull Land land, @Nullable Area area, @Nullable UUID initiator, @NotNull UUID target, @NotNull Reason reason) {
        this.land = land;
        this.area = area;
        this.initiator = initiator;
        this.target = target;
        this.reason = reason;
    }

    public @NotNull Land getLand() {
        return land;
    }

    public @Nullable Area getArea() {
        return area;
    }

    public @Nullable UUID getInitiator() {
        return initiator;
    }

    public @NotNull Reason getReason() {
        return reason;
    }

    @Override
    public @NotNull UUID getTargetUID() {
        return target;
    }

    /**
     * Delegates to getTargetUID, so both getters give the same new-owner UUID and an override of
     * getTargetUID applies to both.
     */
    @Override
    @Deprecated
    public @NotNull UUID getTargetUUID() {
        return getTargetUID();
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        UUID vantage = initiator;
        addVariables("land_", land, builder, vantage);
        // area_name appears only for area owner changes, which also avoids a null area
        // dereference. Expressions cannot count on it for land owners.
        if (area != null) {
            addVariable("area_name", area.getName(), builder);
        }
        addVariable("initiator", initiator, builder);
        addVariable("target", target, builder);
        // The reason is added last under its own fixed key, so it cannot clash with the land_
        // group.
        addVariable("reason", reason, builder);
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

    /**
     * Why the owner changes.
     */
    public enum Reason {
        DEFAULT,
        ADMIN,
        UPKEEP
    }
}
