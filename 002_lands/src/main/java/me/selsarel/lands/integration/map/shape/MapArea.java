/*
 * Holds one region of a land as drawn on a web map: its chunk coordinates, its index and priority,
 * a style, and its outline both as a polygon and as raw point arrays. The outline starts empty and
 * is replaced as a whole through setPoints.
 */
package me.selsarel.lands.integration.map.shape;

import java.awt.Polygon;
import java.util.LinkedList;

import lombok.Getter;
import me.selsarel.lands.integration.map.WebMapIntegration;
import me.selsarel.lands.impl.blockcoord.chunk.LandChunkCoord;

public class MapArea {

    public final LinkedList<LandChunkCoord> parts;
    public final int index;
    public final int priority;
    private java.awt.Polygon polygon = new Polygon();
    public WebMapIntegration.MapStyle style;
    @Getter
    private int[] xPoints = new int[0];
    @Getter
    private int[] yPoints = new int[0];

    public MapArea(WebMapIntegration.MapStyle style, LinkedList<LandChunkCoord> areas, int index, int priority) {
        this.style = style;
        this.index = index;
        this.parts = areas;
        this.priority = priority;
    }

    public Polygon getPolygon() {
        return polygon;
    }

    /**
     * Same as getPolygon.
     */
    public Polygon getShape() {
        return getPolygon();
    }

    /**
     * The point count is taken from xPoints, so yPoints must be at least as long; both arrays are
     * stored as passed and the previous polygon is replaced.
     */
    public void setPoints(int[] xPoints, int[] yPoints) {
        this.polygon = new Polygon(xPoints, yPoints, xPoints.length);
        this.xPoints = xPoints;
        this.yPoints = yPoints;
    }

    public void setStyle(WebMapIntegration.MapStyle style) {
        this.style = style;
    }
}
