package me.selsarel.lands.api.land;

import me.selsarel.lands.api.framework.holder.Changeable;

/**
 * Something whose members pay taxes to it: an area, or a nation whose lands pay per chunk.
 */
public interface TaxHolder extends Changeable {

    String getColorName();

    double getTax();

    void setTax(double tax);
}
