// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.math.Color): a color with alpha, each part
// from 0 to 1.
package de.bluecolored.bluemap.api.math;

public final class Color {

    private final float red;
    private final float green;
    private final float blue;
    private final float alpha;

    /** A color from 0xRRGGBB (any higher bits are ignored) and an alpha from 0 to 1. */
    public Color(int rgb, float alpha) {
        this.red = ((rgb >> 16) & 0xFF) / 255f;
        this.green = ((rgb >> 8) & 0xFF) / 255f;
        this.blue = (rgb & 0xFF) / 255f;
        this.alpha = alpha;
    }

    public float getRed() {
        return red;
    }

    public float getGreen() {
        return green;
    }

    public float getBlue() {
        return blue;
    }

    public float getAlpha() {
        return alpha;
    }

    @Override
    public String toString() {
        return String.format("rgba(%d, %d, %d, %s)", Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255), alpha);
    }
}
