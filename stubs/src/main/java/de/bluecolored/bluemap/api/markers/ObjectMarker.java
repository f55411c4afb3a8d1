// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.markers.ObjectMarker): a marker drawn as
// an area, with a detail text shown on click, a line and a fill color, and whether it is hidden
// behind terrain (depth test).
package de.bluecolored.bluemap.api.markers;

import com.flowpowered.math.vector.Vector2d;
import com.flowpowered.math.vector.Vector3d;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ObjectMarker extends Marker {

    private volatile String detail;
    private volatile boolean depthTestEnabled = true;
    private volatile Color lineColor = new Color(0xFF0000, 1f);
    private volatile Color fillColor = new Color(0xC80000, 0.3f);

    protected ObjectMarker(@NotNull String label, @NotNull Vector3d position) {
        super(label, position);
    }

    /** The middle of the shape's bounding box, at height y. */
    @NotNull
    static Vector3d center(@NotNull Shape shape, double y) {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;

        for (Vector2d point : shape.getPoints()) {
            minX = Math.min(minX, point.getX());
            maxX = Math.max(maxX, point.getX());
            minZ = Math.min(minZ, point.getY());
            maxZ = Math.max(maxZ, point.getY());
        }

        return new Vector3d((minX + maxX) / 2, y, (minZ + maxZ) / 2);
    }

    /** The detail text, the label when none is set. */
    @NotNull
    public String getDetail() {
        return detail != null ? detail : getLabel();
    }

    public void setDetail(@Nullable String detail) {
        this.detail = detail;
    }

    public boolean isDepthTestEnabled() {
        return depthTestEnabled;
    }

    public void setDepthTestEnabled(boolean depthTestEnabled) {
        this.depthTestEnabled = depthTestEnabled;
    }

    @NotNull
    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(@NotNull Color lineColor) {
        this.lineColor = lineColor;
    }

    @NotNull
    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(@NotNull Color fillColor) {
        this.fillColor = fillColor;
    }
}
