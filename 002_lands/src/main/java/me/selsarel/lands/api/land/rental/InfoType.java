package me.selsarel.lands.api.land.rental;

/**
 * Where rental information is shown; the places differ in how much room a time text has.
 */
public enum InfoType {
    CHAT(3),
    HOLOGRAM(2),
    SIGN(1);

    private final int maxTimeLength;

    InfoType(int maxTimeLength) {
        this.maxTimeLength = maxTimeLength;
    }

    /**
     * How many units (days, hours, minutes...) a time text shows here at most.
     */
    public int getMaxTimeLength() {
        return maxTimeLength;
    }
}
