package me.selsarel.lands.tasks.land;

import java.util.ArrayList;

import me.selsarel.lands.Lands;
import me.selsarel.lands.rental.model.RentalOfferBase;
import me.selsarel.lands.rental.model.RentedArea;
import me.selsarel.lands.tasks.TimedTask;

/**
 * Keeps the rental offers going: once a minute each offer is told that a minute has passed. A
 * rented area whose rented time runs out is given back (its tenant is removed), and every sign
 * shows the time now left.
 */
public class OfferStatusTask extends TimedTask {

    // In ticks: once a minute.
    private static final long PERIOD = 20L * 60L;
    // The seconds that pass between two runs.
    private static final int PASSED_SECONDS = 60;

    public OfferStatusTask() {
        super(PERIOD, PERIOD);
        start();
    }

    @Override
    public void run() {
        // A copy, since an offer that ends removes itself from the list.
        for (RentalOfferBase offer : new ArrayList<>(Lands.getPlugin().getDatabase().getListeners())) {
            try {
                // Moves the rented time on; when it has run out, the rent ends here.
                offer.isAvailableFor(PASSED_SECONDS);

                if (offer instanceof RentedArea) {
                    // The time passed is part of the stored offer.
                    offer.setSaveChange();
                }

                // An ended rent was replaced by the offer again, which drew its sign itself.
                if (offer.getLand().getRentalOffer() == offer) {
                    offer.refreshRental();
                }
            } catch (Throwable throwable) {
                handleError(throwable, "Failed to update rental offer " + offer.getRentalKey() + ".");
            }
        }
    }
}
