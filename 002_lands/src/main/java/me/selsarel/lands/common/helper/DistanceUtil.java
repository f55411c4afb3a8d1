package me.selsarel.lands.common.helper;

/**
 * Distances on the map, ignoring height.
 */
public final class DistanceUtil {

    private DistanceUtil() {
    }

    /**
     * The straight distance between two points of the map, e.g. (0, 0) and (3, 4) give 5.
     */
    public static double distance2d(double x1, double z1, double x2, double z2) {
        double dx = x1 - x2;
        double dz = z1 - z2;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
