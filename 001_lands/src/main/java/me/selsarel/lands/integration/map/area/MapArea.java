/*
 * Holds one drawable map area: the chunk positions it covers, its slot and priority, the owning
 * grid, and an outline whose polygon and coordinate arrays are replaced together by setPoints.
 * Until setPoints runs, the outline is an empty polygon and both getters return empty arrays
 * rather than null.
 */
package me.selsarel.lands.integration.map.area;

import java.awt.Polygon;
import java.util.LinkedList;

import me.selsarel.lands.core.location.ChunkPos2;
import me.selsarel.lands.integration.map.MapIntegration;

public class MapArea {

    public final LinkedList<ChunkPos2> regions;
    public final int slot;
    public final int priority;
    public MapIntegration.CellGrid integration;
    private Polygon polygon = new Polygon();
    private int[] xs = new int[0];
    private int[] ys = new int[0];

    public MapArea(MapIntegration.CellGrid parent, LinkedList<ChunkPos2> regions, int slot, int priority) {
        this.integration = parent;
        this.slot = slot;
        this.regions = regions;
        this.priority = priority;
    }

    public Polygon getPolygon() {
        return this.polygon;
    }

    public int[] getXs() {
        return this.xs;
    }

    public int[] getYs() {
        return this.ys;
    }

    /**
     * The arrays are stored as given, not copied, so the getters return these same arrays. ys must
     * be at least as long as xs, because the Polygon constructor reads xs.length points from both.
     */
    public void setPoints(int[] xs, int[] ys) {
        this.polygon = new Polygon(xs, ys, xs.length);
        this.xs = xs;
        this.ys = ys;
    }

    public void setIntegration(final MapIntegration.CellGrid integration) {
        this.integration = integration;
    }
}
