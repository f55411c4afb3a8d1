// Stand-in for dynmap's marker API (org.dynmap.markers.AreaMarker): a filled polygon on the map,
// given by the x and z of its corners.
package org.dynmap.markers;

import org.jetbrains.annotations.NotNull;

public class AreaMarker extends GenericMarker {

    private volatile double[] cornerX;
    private volatile double[] cornerZ;
    private volatile double fillOpacity = 0.35;
    private volatile int fillColor = 0xFF0000;
    private volatile int lineWeight = 3;
    private volatile double lineOpacity = 0.8;
    private volatile int lineColor = 0xFF0000;

    AreaMarker(@NotNull String id, @NotNull MarkerSet markerSet, @NotNull String label, @NotNull String world,
               double[] x, double[] z) {
        super(id, markerSet, label, world);
        setCornerLocations(x, z);
    }

    /** The corners, as parallel arrays of x and z; they are copied. */
    public void setCornerLocations(double[] x, double[] z) {
        this.cornerX = x.clone();
        this.cornerZ = z.clone();
    }

    public int getCornerCount() {
        return Math.min(cornerX.length, cornerZ.length);
    }

    public double getCornerX(int n) {
        return cornerX[n];
    }

    public double getCornerZ(int n) {
        return cornerZ[n];
    }

    /** Opacity from 0 to 1 and color as 0xRRGGBB. */
    public void setFillStyle(double opacity, int color) {
        this.fillOpacity = opacity;
        this.fillColor = color;
    }

    public double getFillOpacity() {
        return fillOpacity;
    }

    public int getFillColor() {
        return fillColor;
    }

    /** Border width in pixels, opacity from 0 to 1 and color as 0xRRGGBB. */
    public void setLineStyle(int weight, double opacity, int color) {
        this.lineWeight = weight;
        this.lineOpacity = opacity;
        this.lineColor = color;
    }

    public int getLineWeight() {
        return lineWeight;
    }

    public double getLineOpacity() {
        return lineOpacity;
    }

    public int getLineColor() {
        return lineColor;
    }

    @Override
    public void deleteMarker() {
        getMarkerSet().removeAreaMarker(this);
    }
}
