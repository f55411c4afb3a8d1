/*
 * An event object for an offer to rent or sell an area, holding the area, the player making the
 * offer and the offer itself, with a cancelled flag listeners can set. The offer reaches listeners
 * only through getRentalOffer; the expression variables carry just the area name and the player.
 */
package me.selsarel.lands.api.events.rent;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.api.land.rental.RentalOffer;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before an area is put up for rent or sale; cancelling it makes no offer.
 */
public class RentalOfferCreateEvent extends LandsEvent implements Cancellable {

    private static final HandlerList handlerList = new HandlerList();

    private final Area area;
    private final LandPlayer landPlayer;
    /**
     * Kept as the given reference and not copied, so whether a listener can change it depends on
     * RentalOffer.
     */
    private final RentalOffer rentalOffer;
    private boolean cancelled;

    public RentalOfferCreateEvent(@NotNull Area area, @NotNull LandPlayer landPlayer, @NotNull RentalOffer rentalOffer) {
        this.area = area;
        this.landPlayer = landPlayer;
        this.rentalOffer = rentalOffer;
    }

    public @NotNull Area getArea() {
        return area;
    }

    public @NotNull LandPlayer getLandPlayer() {
        return landPlayer;
    }

    public @NotNull RentalOffer getRentalOffer() {
        return rentalOffer;
    }

    /**
     * The player's UUID is the vantage; the area is added by name under "area_name", the same key
     * the area events use.
     */
    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        UUID vantage = landPlayer.getUID();
        addVariable("area_name", area.getName(), builder);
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
