// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.markers.POIMarker): a point of interest
// drawn as an icon, shown from a minimal distance of the camera on.
package de.bluecolored.bluemap.api.markers;

import com.flowpowered.math.vector.Vector3d;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class POIMarker extends Marker {

    private volatile String iconAddress;
    private volatile int anchorX;
    private volatile int anchorY;
    private volatile double minDistance;

    public POIMarker(@NotNull String label, @NotNull Vector3d position) {
        super(label, position);
    }

    @NotNull
    public static Builder toBuilder() {
        return new Builder();
    }

    /** The icon (an image path or URL), and the pixel of it that sits on the position. */
    public void setIcon(@NotNull String iconAddress, int anchorX, int anchorY) {
        this.iconAddress = iconAddress;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    @Nullable
    public String getIconAddress() {
        return iconAddress;
    }

    public int getAnchorX() {
        return anchorX;
    }

    public int getAnchorY() {
        return anchorY;
    }

    public double getMinDistance() {
        return minDistance;
    }

    public void setMinDistance(double minDistance) {
        this.minDistance = minDistance;
    }

    public static class Builder {

        private Vector3d position;
        private String label;
        private double minDistance;

        public Builder position(@NotNull Vector3d position) {
            this.position = position;
            return this;
        }

        public Builder label(@NotNull String label) {
            this.label = label;
            return this;
        }

        public Builder minDistance(double minDistance) {
            this.minDistance = minDistance;
            return this;
        }

        /** Builds the marker; the position and the label must be set. */
        @NotNull
        public POIMarker build() {
            if (position == null || label == null) {
                throw new IllegalStateException("A POI marker needs a position and a label");
            }

            POIMarker marker = new POIMarker(label, position);
            marker.setMinDistance(minDistance);
            return marker;
        }
    }
}
