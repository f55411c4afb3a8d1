/*
 * Computes which chunk coordinates a map menu shows around a centre chunk, turned to match the
 * compass direction the viewer was facing when the grid was built. That facing is fixed at
 * construction and picks a rotation angle. getChunks and move rotate points about the current
 * centre by that angle, so the grid's rows and columns follow the viewer's view. rotate converts a
 * screen direction into the compass direction it points to under the same facing.
 */
package me.selsarel.lands.menu.map;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;

import org.bukkit.block.BlockFace;
import org.jetbrains.annotations.NotNull;

public class ChunkGrid {


    private ChunkCoordinate center;
    /**
     * Number of rows that getChunks returns, not a distance.
     */
    private final int radius;
    /**
     * Fixed at construction, so turning later does not change the grid's orientation.
     */
    private final Direction facing;

    public enum Direction {
        NORTH(0),
        EAST(90),
        SOUTH(180),
        WEST(270);

        public final int angle;

        Direction(int angle) {
            this.angle = angle;
        }
    }

    public ChunkGrid(AreaFilter sender, int radius, ChunkCoordinate center) {
        this.center = center;
        this.radius = radius;
        this.facing = fromBlockFace(sender.getPlayer().getFacing());
    }

    /**
     * Maps a screen direction to a compass direction. NORTH returns it unchanged, SOUTH reverses
     * it, EAST turns it 90° clockwise (NORTH→EAST, EAST→SOUTH), and WEST turns it 90°
     * anticlockwise (NORTH→WEST).
     */
    public Direction rotate(Direction direction) {
        switch (facing) {
            case NORTH:
                return direction;
            case SOUTH:
                switch (direction) {
                    case NORTH:
                        return Direction.SOUTH;
                    case SOUTH:
                        return Direction.NORTH;
                    case EAST:
                        return Direction.WEST;
                    case WEST:
                        return Direction.EAST;
                    default:
                        throw new IllegalArgumentException("Unandled direction");
                }
            case EAST:
                switch (direction) {
                    case NORTH:
                        return Direction.EAST;
                    case SOUTH:
                        return Direction.WEST;
                    case EAST:
                        return Direction.SOUTH;
                    case WEST:
                        return Direction.NORTH;
                    default:
                        throw new IllegalArgumentException("Unandled direction");
                }
            case WEST:
                switch (direction) {
                    case NORTH:
                        return Direction.WEST;
                    case SOUTH:
                        return Direction.EAST;
                    case EAST:
                        return Direction.NORTH;
                    case WEST:
                        return Direction.SOUTH;
                    default:
                        throw new IllegalArgumentException("Unandled direction");
                }
            default:
                throw new IllegalArgumentException("Unandled direction");
        }
    }

    /**
     * Faces leaning north-west or south-west map to WEST and those leaning north-east or
     * south-east map to EAST. Only an exact SOUTH maps to SOUTH, and NORTH, UP, DOWN and SELF map
     * to NORTH.
     */
    private static Direction fromBlockFace(BlockFace blockFace) {
        switch (blockFace) {
            case NORTH_NORTH_WEST:
            case NORTH_WEST:
            case WEST_NORTH_WEST:
            case WEST_SOUTH_WEST:
            case SOUTH_WEST:
            case SOUTH_SOUTH_WEST:
            case WEST:
                return Direction.WEST;
            case NORTH:
            case DOWN:
            case UP:
            case SELF:
                return Direction.NORTH;
            case EAST_NORTH_EAST:
            case NORTH_NORTH_EAST:
            case NORTH_EAST:
            case EAST:
            case SOUTH_SOUTH_EAST:
            case EAST_SOUTH_EAST:
            case SOUTH_EAST:
                return Direction.EAST;
            case SOUTH:
                return Direction.SOUTH;
        }

        // Reached only for a face the switch does not list; it also satisfies the compiler's need
        // for a return after the switch.
        return Direction.NORTH;
    }

    /**
     * Rotates the point in place about the current centre by the facing angle and returns the same
     * array.
     */
    private double[] rotatePoint(double[] point) {
        final AffineTransform rotateInstance = AffineTransform.getRotateInstance(Math.toRadians(facing.angle), center.x, center.z);
        rotateInstance.transform(point, 0, point, 0, 1);
        return point;
    }

    @NotNull
    public final List<ChunkCoordinate> getChunks() {
        final List<ChunkCoordinate> coordinates = new ArrayList<>();
        // Rows above and below the centre row add up to radius. For radius 5 this gives 2 and 2;
        // for radius 6 it gives 3 and 2; for radius 0 both are 0, so one row is still produced.
        final int above = radius % 2 == 0 ? radius / 2 : (radius - 1) / 2;
        final int below = radius % 2 == 0 ? Math.max(0, above - 1) : above;

        for (int i = center.z - below; i <= center.z + above; i++) {
            // Columns are always centre.x - 4 to centre.x + 4, so each row holds 9 chunks whatever
            // the radius.
            for (int j = center.x - 4; j <= center.x + 4; j++) {
                final double[] queue = new double[]{j, i};
                rotatePoint(queue);
                // The (int) cast truncates the rotated doubles toward zero.
                coordinates.add(new ChunkCoordinate((int) queue[0], (int) queue[1]));
            }
        }

        return coordinates;
    }

    /**
     * Offsets the centre and then rotates it about the old centre, so moves follow the view. For
     * example, facing EAST (90°) with centre (0,0), move(0,-1) rotates (0,-1) to (1,0), one chunk
     * east, matching rotate(NORTH) == EAST. It always returns true.
     */
    public final boolean move(int mx, int mz) {
        int x = center.x + mx;
        int z = center.z + mz;
        double[] queue = new double[]{x, z};
        rotatePoint(queue);
        center = new ChunkCoordinate((int) queue[0], (int) queue[1]);
        return true;
    }

    /**
     * Sets the centre as given, without rotation.
     */
    public void setCenter(int x, int z) {
        center = new ChunkCoordinate(x, z);
    }
}
