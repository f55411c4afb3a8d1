// Stand-in for Pl3xMap's API (net.pl3x.map.core.markers.Point): a point on the map, by block x and
// z.
package net.pl3x.map.core.markers;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable map point holding block x and z as doubles, built through of.
 */
public final class Point {

    public static final Point ZERO = new Point(0, 0);

    private final double x;
    private final double z;

    private Point(double x, double z) {
        this.x = x;
        this.z = z;
    }

    @NotNull
    public static Point of(double x, double z) {
        return new Point(x, z);
    }

    public double x() {
        return x;
    }

    public double z() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point && ((Point) o).x == x && ((Point) o).z == z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + z + ")";
    }
}
