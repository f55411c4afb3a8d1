// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.math.Shape): a closed polygon on the
// x/z plane, given by its points in order.
package de.bluecolored.bluemap.api.math;

import com.flowpowered.math.vector.Vector2d;

import org.jetbrains.annotations.NotNull;

public final class Shape {

    private final Vector2d[] points;

    public Shape(@NotNull Vector2d... points) {
        if (points.length < 3) {
            throw new IllegalArgumentException("A shape needs at least 3 points, got " + points.length);
        }

        this.points = points.clone();
    }

    public int getPointCount() {
        return points.length;
    }

    @NotNull
    public Vector2d getPoint(int i) {
        return points[i];
    }

    @NotNull
    public Vector2d[] getPoints() {
        return points.clone();
    }
}
