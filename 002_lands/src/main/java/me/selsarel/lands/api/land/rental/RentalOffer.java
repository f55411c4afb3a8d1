package me.selsarel.lands.api.land.rental;

import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.api.land.block.LandBlock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An offer to rent or buy an area.
 */
public interface RentalOffer {

    @NotNull Area getArea();

    /**
     * The sign of the offer, if it has one.
     */
    @Nullable LandBlock getBlock();

    /**
     * What renting (per period) or buying the area costs.
     */
    double getCost();

    /**
     * The number of blocks of the area.
     */
    long getSize();
}
