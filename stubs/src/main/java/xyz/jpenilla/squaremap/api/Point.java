// Stand-in for squaremap's API (xyz.jpenilla.squaremap.api.Point): a point on the map, by block x
// and z.
package xyz.jpenilla.squaremap.api;

import org.jetbrains.annotations.NotNull;

public final class Point {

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
