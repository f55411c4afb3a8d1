// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.markers.ShapeMarker): a flat polygon
// drawn at one height.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Shape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShapeMarker extends ObjectMarker {

    private volatile Shape shape;
    private volatile float shapeY;

    public ShapeMarker(@NotNull String label, @NotNull Shape shape, float shapeY) {
        super(label, center(shape, shapeY));
        this.shape = shape;
        this.shapeY = shapeY;
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    @NotNull
    public Shape getShape() {
        return shape;
    }

    public float getShapeY() {
        return shapeY;
    }

    /** Sets the shape and its height; the position moves to the shape's middle. */
    public void setShape(@NotNull Shape shape, float shapeY) {
        this.shape = shape;
        this.shapeY = shapeY;
        setPosition(center(shape, shapeY));
    }

    /**
     * This stub's builder takes no line or fill color, so a built marker keeps ObjectMarker's
     * defaults, unlike BlueMap's builder, which can also set both colors.
     */
    public static class Builder {

        private Shape shape;
        private float shapeY;
        private String label;
        private String detail;
        private boolean depthTestEnabled = true;

        public Builder shape(@NotNull Shape shape, float y) {
            this.shape = shape;
            this.shapeY = y;
            return this;
        }

        public Builder label(@NotNull String label) {
            this.label = label;
            return this;
        }

        public Builder detail(@Nullable String detail) {
            this.detail = detail;
            return this;
        }

        public Builder depthTestEnabled(boolean enabled) {
            this.depthTestEnabled = enabled;
            return this;
        }

        /** Builds the marker; the shape and the label must be set. */
        @NotNull
        public ShapeMarker build() {
            if (shape == null || label == null) {
                throw new IllegalStateException("A shape marker needs a shape and a label");
            }

            ShapeMarker marker = new ShapeMarker(label, shape, shapeY);
            marker.setDetail(detail);
            marker.setDepthTestEnabled(depthTestEnabled);
            return marker;
        }
    }
}
