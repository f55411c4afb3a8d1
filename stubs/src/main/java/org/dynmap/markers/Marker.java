// Stand-in for dynmap's marker API (org.dynmap.markers.Marker): a point marker drawn with an icon.
package org.dynmap.markers;

import org.jetbrains.annotations.NotNull;

/**
 * A point marker kept only in memory: its position, icon and minimum zoom are plain fields read
 * back by the getters, and deleteMarker removes it from the set that created it.
 */
public class Marker extends GenericMarker {

    private volatile double x;
    private volatile double y;
    private volatile double z;
    private volatile MarkerIcon icon;
    private volatile int minZoom = -1;

    Marker(@NotNull String id, @NotNull MarkerSet markerSet, @NotNull String label, @NotNull String world,
           double x, double y, double z, @NotNull MarkerIcon icon) {
        super(id, markerSet, label, world);
        this.x = x;
        this.y = y;
        this.z = z;
        this.icon = icon;
    }

    public void setLocation(@NotNull String world, double x, double y, double z) {
        setWorld(world);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @NotNull
    public MarkerIcon getMarkerIcon() {
        return icon;
    }

    public void setMarkerIcon(@NotNull MarkerIcon icon) {
        this.icon = icon;
    }

    /** The lowest zoom level at which the marker shows; -1 for all. */
    public int getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    @Override
    public void deleteMarker() {
        getMarkerSet().removeMarker(this);
    }
}
