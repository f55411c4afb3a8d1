/*
 * Grid searches around a centre cell that call a probe function on each cell in a fixed order.
 * Each search stops at the first non-null result and returns null if every probe yields null.
 */
package me.selsarel.lands.util;

import java.util.function.Function;

public class SpiralSearch {
    /**
     * Visits every cell of the diamond |dx| + |dz| <= maxRadius except the centre, passing {x, z,
     * |dx|, |dz|}. For maxRadius 2 this is eight axis cells, then (±1, ±1), 12 probes in all. A
     * radius of zero or less probes nothing.
     */
    public static <T> T spiralSearch(int maxRadius, int cx, int cz, Function<int[], T> func) {
        // Search outward along the axes, first the x axis, then the z axis, for each direction
        for (int sign : new int[] { 1, -1 }) {
            for (int step = 1; step <= maxRadius; step++) {
                int ax = cx + step * sign, az = cz;
                T res = func.apply(new int[] { ax, az, step, 0 });
                if (res != null) return res;
            }
            for (int step = 1; step <= maxRadius; step++) {
                int ax = cx, az = cz + step * sign;
                T res = func.apply(new int[] { ax, az, 0, step });
                if (res != null) return res;
            }
        }
        // Fill the remaining points of the diamond |dx| + |dz| <= maxRadius, row by row
        for (int signZ : new int[] { 1, -1 }) {
            // Row dz can reach |dx| up to maxRadius - dz. dx = 0 was already covered on the axes,
            // so the row at dz = maxRadius adds no cells.
            int dxMax = maxRadius - 1;
            for (int dz = 1; dz <= maxRadius; dz++) {
                for (int signX : new int[] { 1, -1 }) {
                    for (int dxv = dxMax; dxv >= 1; dxv--) {
                        int ax = cx + signX * dxv;
                        int az = cz + signZ * dz;
                        T res = func.apply(new int[] { ax, az, dxv, dz });
                        if (res != null) return res;
                    }
                }
                dxMax--;
            }
        }
        return null;
    }

    /**
     * Walks square rings at Chebyshev distance start to end, passing {x, z, dist}. Ring d holds 8d
     * cells, so ring 1 is the eight neighbours. Throws if start is negative or greater than end.
     */
    public static <T> T ringSearch(int start, int end, int centerX, int centerZ, Function<int[], T> func) {
        if (start > end) throw new IllegalArgumentException("radiusStart > radiusEnd");
        if (start < 0) throw new IllegalArgumentException("radiusStart < 0");
        // Distance zero is the centre alone, probed once before the ring loop begins at one.
        if (start == 0) {
            T res = func.apply(new int[] { centerX, centerZ, 0 });
            if (res != null) return res;
            start++;
        }

        for (int dist = start; dist <= end; dist++) {
            // top and bottom rows
            for (int z : new int[] { centerZ + dist, centerZ - dist }) {
                for (int x = centerX - dist; x <= centerX + dist; x++) {
                    T res = func.apply(new int[] { x, z, dist });
                    if (res != null) return res;
                }
            }

            // left and right columns, without the corners already visited above
            int maxZ = centerZ + (dist - 1);
            int minZ = centerZ - (dist - 1);
            // Columns span dist - 1 on either side of centerZ, so the corners covered by the rows
            // are not probed twice. For dist 1 the columns are just (centerX ± 1, centerZ).
            for (int x : new int[] { centerX - dist, centerX + dist }) {
                for (int z = minZ; z <= maxZ; z++) {
                    T res = func.apply(new int[] { x, z, dist });
                    if (res != null) return res;
                }
            }
        }

        // not found.
        return null;
    }
}
