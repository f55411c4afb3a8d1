package me.selsarel.lands.api.land;

/**
 * Something whose members pay taxes to it: an area, or a nation whose lands pay per chunk.
 */
public interface TaxHolder {

    String getColorName();

    double getTax();

    void setTax(double tax);
}
