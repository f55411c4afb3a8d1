// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.markers.ExtrudeMarker): a polygon drawn
// as a solid from one height up to another.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Shape;

import org.jetbrains.annotations.NotNull;

public class ExtrudeMarker extends ObjectMarker {

    private volatile Shape shape;
    private volatile float shapeMinY;
    private volatile float shapeMaxY;

    public ExtrudeMarker(@NotNull String label, @NotNull Shape shape, float minY, float maxY) {
        super(label, center(shape, minY));
        this.shape = shape;
        this.shapeMinY = minY;
        this.shapeMaxY = maxY;
    }

    @NotNull
    public Shape getShape() {
        return shape;
    }

    public float getShapeMinY() {
        return shapeMinY;
    }

    public float getShapeMaxY() {
        return shapeMaxY;
    }

    /** Sets the shape and its heights; the position moves to the shape's middle. */
    public void setShape(@NotNull Shape shape, float minY, float maxY) {
        this.shape = shape;
        this.shapeMinY = minY;
        this.shapeMaxY = maxY;
        setPosition(center(shape, minY));
    }
}
