package me.selsarel.lands.rental.model;

/**
 * An offer that has a price and can say whether it may be sold.
 */
public interface CostedOffer {
    public double getPrice();

    public boolean isSellable();
}
