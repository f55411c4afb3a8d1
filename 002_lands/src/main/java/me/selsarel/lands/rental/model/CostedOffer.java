package me.selsarel.lands.rental.model;

/**
 * An offer that has a price and can say whether it may be sold.
 */
public interface CostedOffer {
    public double getPrice();

    public boolean isSellable();

    /**
     * Ends the taken offer: the tenant or buyer gives the area back.
     *
     * @return whether the area was given back
     */
    public boolean cancelRent();

    /**
     * Same as {@link #cancelRent()}, the name its other callers use.
     */
    public default void cancel() {
        cancelRent();
    }
}
