package me.selsarel.lands.api.land.rental;

/**
 * State of a rental offer.
 */
public enum RentalType {
    RENT,
    RENTED,
    SELL,
    SOLD
}
