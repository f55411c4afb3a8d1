/*
 * Models an axis-aligned block box in one world, used for containment tests and for building
 * particle outlines. setBounds sorts the two input points into min and max and derives the other
 * corners and the one-block-expanded corners. The Y mutators limitY and setY call it again
 * afterwards, so those derived arrays stay consistent with min and max. getOutline reads
 * expandedCorners and the min/max coordinates to fill a list of {x, y, z} points, either as
 * distance-limited edge lines or as short corner brackets. Containment checks include both ends of
 * every axis.
 */
package me.selsarel.lands.impl.blockcoord;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;

import me.selsarel.lands.util.SpawnUtil;
import me.selsarel.lands.visualization.ChunkBorderVisualization;
import me.selsarel.lands.api.blockworks.BlockCoordinate;
import me.selsarel.lands.api.blockworks.BoundingBox;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Cuboid implements BoundingBox {
    /**
     * After setBounds, min and max are ordered on each axis. cornerLeft sits at (minX, maxY, maxZ)
     * and cornerRight at (maxX, minY, minZ), each tagged with the Corner value that getOutline
     * switches on.
     */
    private BlockCoordOwned min, max, cornerLeft, cornerRight;
    /**
     * corners holds min, max, cornerLeft and cornerRight in that order. expandedCorners is rebuilt
     * on every setBounds call.
     */
    private BlockCoordOwned[] corners, expandedCorners;

    public Cuboid(final WorldBlockCoord first, final WorldBlockCoord second) {
        this.setBounds(first, second);
    }

    /**
     * Clamps the Y range into [min, max] only where it lies outside. For example, Y -64..320
     * limited to 0..256 becomes 0..256, while 10..20 is left alone and its corners are not
     * rebuilt.
     */
    public void limitY(final int min, final int max) {
        boolean edited = false;

        if (this.min.getY() < min) {
            this.min.setBlockY(min);
            edited = true;
        }
        if (this.max.getY() > max) {
            this.max.setBlockY(max);
            edited = true;
        }

        if (edited) {
            // setBlockY changed min and max in place, so setBounds must run to recompute
            // cornerLeft, cornerRight and expandedCorners from the new Y values.
            this.setBounds(this.min, this.max);
        }
    }

    /**
     * Returns null, leaving points untouched, when the player is in another world. Otherwise it
     * clears points, or allocates a list if points is null, and fills it. LINE draws the twelve
     * edges, each only while it stays within loadDistanceBlocks of the player; CORNERS draws fixed
     * brackets at the four vertical corner columns with no distance check.
     */
    @Nullable
    public Collection<int[]> getOutline(final ChunkBorderVisualization.Style style, final Player player, @Nullable Collection<int[]> points) {
        if (!this.getWorld().equals(player.getWorld())) {
            return null;
        }

        if (style == ChunkBorderVisualization.Style.LINE) {
            if (points == null) {
                points = new ArrayList<>();
            } else {
                points.clear();
            }

            final int minY = this.getMinCoordinate().getY();
            // The +1 on each max puts the line on the far face of the last block, so a box with X
            // 0..15 draws X lines from 0 to 16.
            final int maxY = this.getMaxCoordinate().getY() + 1;
            final int minZ = this.getMinCoordinate().getZ();
            final int maxZ = this.getMaxCoordinate().getZ() + 1;
            final int minX = this.getMinCoordinate().getX();
            final int maxX = this.getMaxCoordinate().getX() + 1;
            final Location location = player.getLocation();
            final int playerX = location.getBlockX();
            final int playerY = location.getBlockY();
            final int playerZ = location.getBlockZ();

            // Vertical edges, drawn outward from the player's height within view distance.
            for (final BlockCoordOwned corner : this.expandedCorners) {
                // The loop variable z walks the Y axis. With the player inside the Y range it goes
                // up from playerY, then down from playerY - 1 so that row is not added twice;
                // above or below the box it starts at the nearest end. Each walk stops at the
                // first row beyond loadDistanceBlocks, so only the contiguous part nearest the
                // player is drawn.
                if (playerY >= minY && playerY <= maxY) {
                    for (int z = playerY; z <= maxY && SpawnUtil.distance3d(corner.blockX, z, corner.blockZ, playerX, playerY, playerZ) <= ViewDistanceConstants.loadDistanceBlocks; z++) {
                        this.addPoint(points, corner.getX(), z, corner.getZ());
                    }

                    for (int z = playerY - 1; z >= minY && SpawnUtil.distance3d(corner.blockX, z, corner.blockZ, playerX, playerY, playerZ) <= ViewDistanceConstants.loadDistanceBlocks; z--) {
                        this.addPoint(points, corner.getX(), z, corner.getZ());
                    }
                } else if (playerY > maxY) {
                    for (int z = maxY; z >= minY && SpawnUtil.distance3d(corner.blockX, z, corner.blockZ, playerX, playerY, playerZ) <= ViewDistanceConstants.loadDistanceBlocks; z--) {
                        this.addPoint(points, corner.getX(), z, corner.getZ());
                    }
                } else {
                    for (int z = minY; z <= maxY && SpawnUtil.distance3d(corner.blockX, z, corner.blockZ, playerX, playerY, playerZ) <= ViewDistanceConstants.loadDistanceBlocks; z++) {
                        this.addPoint(points, corner.getX(), z, corner.getZ());
                    }
                }
            }

            // These add the eight horizontal edges, four parallel to X and four to Z, at the Y
            // levels minY and maxY.
            this.addXLines(points, playerX, playerY, playerZ, minX, maxX, minY, maxY, minZ, maxZ);
            this.addZLines(points, playerX, playerY, playerZ, minX, maxX, minY, maxY, minZ, maxZ);
            return points;
        } else {
            if (points == null) {
                points = new ArrayList<>();
            } else {
                points.clear();
            }

            final int minY = this.min.getY();
            final int maxY = this.max.getY() + 1;
            final int[] subs = new int[]{minY, maxY};
            // Only spans of six or more get the extra rows stepping in from the bottom and top.
            // For example, min.y 0 and max.y 5 give minY 0 and maxY 6, adding rows 1, 2, 5 and 4.
            final boolean addMore = maxY - minY >= 6;

            for (final BlockCoordOwned corner : this.expandedCorners) {
                final int x = corner.getX();
                final int z = corner.getZ();

                if (addMore) {
                    points.add(new int[]{x, minY + 1, z});
                    points.add(new int[]{x, minY + 2, z});
                    points.add(new int[]{x, maxY - 1, z});
                    points.add(new int[]{x, maxY - 2, z});
                }

                // At both minY and maxY, each corner gets its own point plus two steps along X and
                // two along Z pointing into the box. LEFTDOWN is min, so it steps +X and +Z;
                // RIGHTUP is the expanded max, so -X and -Z. LEFTUP at minX and the far Z steps +X
                // and -Z; RIGHTDOWN at the far X and minZ steps -X and +Z. That is ten points per
                // corner, plus four when addMore is set.
                switch (corner.getOwner()) {
                    case LEFTDOWN:
                        for (final int y : subs) {
                            points.add(new int[]{x + 1, y, z});
                            points.add(new int[]{x + 2, y, z});
                            points.add(new int[]{x, y, z});
                            points.add(new int[]{x, y, z + 1});
                            points.add(new int[]{x, y, z + 2});
                        }
                        break;
                    case LEFTUP:
                        for (final int y : subs) {
                            points.add(new int[]{x + 1, y, z});
                            points.add(new int[]{x + 2, y, z});
                            points.add(new int[]{x, y, z});
                            points.add(new int[]{x, y, z - 1});
                            points.add(new int[]{x, y, z - 2});
                        }
                        break;
                    case RIGHTDOWN:
                        for (final int y : subs) {
                            points.add(new int[]{x - 1, y, z});
                            points.add(new int[]{x - 2, y, z});
                            points.add(new int[]{x, y, z});
                            points.add(new int[]{x, y, z + 1});
                            points.add(new int[]{x, y, z + 2});
                        }
                        break;
                    case RIGHTUP:
                        for (final int y : subs) {
                            points.add(new int[]{x - 1, y, z});
                            points.add(new int[]{x - 2, y, z});
                            points.add(new int[]{x, y, z});
                            points.add(new int[]{x, y, z - 1});
                            points.add(new int[]{x, y, z - 2});
                        }
                        break;
                }
            }

            return points;
        }
    }

    /**
     * True when any of other's four stored corners lies in this box, testing only X and Z when xz
     * is set and all three axes otherwise. Only other's corners are tested, so when other encloses
     * this box the result is false; touches also tries the reverse direction.
     */
    public boolean overlaps(final Cuboid other, final boolean xz) {
        return xz ?
                this.containsColumn(other.getMinCoordinate())
                        || this.containsColumn(other.getMaxCoordinate())
                        || this.containsColumn(other.cornerLeft)
                        || this.containsColumn(other.cornerRight) :
                this.containsBlock(other.getMinCoordinate())
                        || this.containsBlock(other.getMaxCoordinate())
                        || this.containsBlock(other.cornerLeft)
                        || this.containsBlock(other.cornerRight);
    }

    public boolean containsBlock(final WorldBlockCoord block) {
        return this.contains(block.getX(), block.getY(), block.getZ());
    }

    /**
     * Inclusive on every axis, so a block exactly at min or max counts as inside.
     */
    @Override
    public boolean contains(final int x, final int y, final int z) {
        return y >= this.min.getY() && y <= this.max.getY() && x >= this.min.getX() && x <= this.max.getX() && z >= this.min.getZ() && z <= this.max.getZ();
    }

    @Override
    public boolean contains(final int x, final int z) {
        return x >= this.min.getX() && x <= this.max.getX() && z >= this.min.getZ() && z <= this.max.getZ();
    }

    /**
     * Same as overlaps with xz set: other's four corners are tested against this box's X/Z range.
     */
    public boolean intersects(final Cuboid other) {
        return this.containsColumn(other.getMinCoordinate())
                || this.containsColumn(other.getMaxCoordinate())
                || this.containsColumn(other.cornerLeft)
                || this.containsColumn(other.cornerRight);
    }

    public boolean containsColumn(final WorldBlockCoord block) {
        return this.contains(block.getX(), block.getZ());
    }

    /**
     * Inclusive range between the chunk coordinates reported by min and max.
     */
    public boolean containsChunk(final int x, final int z) {
        return x >= this.min.getChunkX() && x <= this.max.getChunkX() && z >= this.min.getChunkZ() && z <= this.max.getChunkZ();
    }

    public BlockCoordOwned[] getCorners() {
        return this.corners;
    }

    /**
     * Counts block rows inclusively, and both branches give max - min + 1. For example, min.y -64
     * and max.y 319 give 64 + 1 + 319 = 384, while 10..20 gives 11.
     */
    public int getHeight() {
        final int min = this.min.blockY;

        if (min <= 0) {
            return Math.abs(min) + 1 + this.max.blockY;
        } else {
            return this.max.blockY - min + 1;
        }
    }

    public @NotNull WorldBlockCoord getMaxCoordinate() {
        return this.max;
    }

    /**
     * Integer division rounds toward min: X 0..5 gives 2, and X -5..0 gives -5 + 2 = -3.
     */
    public @NotNull WorldBlockCoord getCenter() {
        final int minX = this.min.getX();
        final int minZ = this.min.getZ();
        final int minY = this.min.getY();
        final int x = minX + (this.max.getX() - minX) / 2;
        final int z = minZ + (this.max.getZ() - minZ) / 2;
        final int y = minY + (this.max.getY() - minY) / 2;

        return new WorldBlockCoord(this.min.getWorld(), x, y, z);
    }

    public @NotNull WorldBlockCoord getMinCoordinate() {
        return this.min;
    }

    /**
     * Casting the first factor to long makes the whole product long. For example, 100000 by 100000
     * by 384 exceeds the int range but fits in a long.
     */
    public long getVolume() {
        final int maxX = Math.max(this.getMinCoordinate().getX(), this.getMaxCoordinate().getX());
        final int maxZ = Math.max(this.getMinCoordinate().getZ(), this.getMaxCoordinate().getZ());
        final int maxY = Math.max(this.getMinCoordinate().getY(), this.getMaxCoordinate().getY());
        final int minX = Math.min(this.getMinCoordinate().getX(), this.getMaxCoordinate().getX());
        final int minY = Math.min(this.getMinCoordinate().getY(), this.getMaxCoordinate().getY());
        final int minZ = Math.min(this.getMinCoordinate().getZ(), this.getMaxCoordinate().getZ());

        return (long) (maxX - minX + 1) * (maxZ - minZ + 1) * (maxY - minY + 1);
    }

    @Override
    public @NotNull World getWorld() {
        return this.getMinCoordinate().getWorld();
    }

    /**
     * Delegates to isNear with loadDistanceBlocks, so it reports whether a corner is within load
     * distance of the location, not whether the location is inside the box.
     */
    public boolean containsLocation(final Location location) {
        return this.isNear(location, ViewDistanceConstants.loadDistanceBlocks);
    }

    /**
     * Measures only the four stored corners, by their X and Z, and returns on the first one within
     * radius. Faces and interior are not measured.
     */
    public boolean isNear(final Location location, final int radius) {
        for (final BlockCoordOwned corner : this.getCorners()) {
            if (SpawnUtil.worldDistanceToLocation(corner.getWorld(), corner.getX(), corner.getZ(), location) <= radius) {
                return true;
            }
        }

        return false;
    }

    /**
     * True if a corner of either box lies in the other.
     */
    public boolean touches(final Cuboid other, final boolean xz) {
        return this.overlaps(other, xz) || other.overlaps(this, xz);
    }

    /**
     * Takes any two opposite points in any order, and the world from first. Each axis is sorted on
     * its own, so (5, 70, -3) and (1, 60, 8) give min (1, 60, -3) and max (5, 70, 8).
     * expandedCorners is computed last because it reads the new min and max.
     */
    public void setBounds(final WorldBlockCoord first, final WorldBlockCoord second) {
        this.min =
                new BlockCoordOwned(
                        BlockCoordOwned.Corner.LEFTDOWN,
                        first.getWorld(),
                        Math.min(first.getX(), second.getX()),
                        Math.min(first.getY(), second.getY()),
                        Math.min(first.getZ(), second.getZ()));
        this.max =
                new BlockCoordOwned(
                        BlockCoordOwned.Corner.RIGHTUP,
                        first.getWorld(),
                        Math.max(first.getX(), second.getX()),
                        Math.max(first.getY(), second.getY()),
                        Math.max(first.getZ(), second.getZ()));
        this.cornerLeft = new BlockCoordOwned(BlockCoordOwned.Corner.LEFTUP, this.min.getWorld(), this.min.getX(), this.max.getY(), this.max.getZ());
        this.cornerRight = new BlockCoordOwned(BlockCoordOwned.Corner.RIGHTDOWN, this.min.getWorld(), this.max.getX(), this.min.getY(), this.min.getZ());
        this.corners =
                new BlockCoordOwned[]{
                        this.min, this.max, this.cornerLeft, this.cornerRight
                };
        this.expandedCorners = this.computeExpandedCorners();
    }

    /**
     * Overwrites both Y values with no check, then setBounds re-sorts them, so setY(10, 5) leaves
     * min.y 5 and max.y 10.
     */
    public void setY(final int min, final int max) {
        this.min.setBlockY(min);
        this.max.setBlockY(max);
        this.setBounds(this.min, this.max);
    }

    /**
     * Stores only min and max, in their toString form; the other corners come from setBounds.
     */
    public JsonObject toJson() {
        final JsonObject j = new JsonObject();
        j.addProperty("min", this.getMinCoordinate().toString());
        j.addProperty("max", this.getMaxCoordinate().toString());

        return j;
    }

    private void addPoint(final Collection<int[]> target, final int x, final int y, final int z) {
        target.add(new int[]{x, y, z});
    }

    // Corners with the max side pushed out by one block, so the outline encloses the outer blocks.
    private BlockCoordOwned[] computeExpandedCorners() {
        final BlockCoordOwned expandedMax = this.max.copy();
        expandedMax.setBlockX(expandedMax.getX() + 1);
        expandedMax.setBlockZ(expandedMax.getZ() + 1);
        expandedMax.setBlockY(expandedMax.getY() + 1);

        // first and second rebuild the LEFTUP and RIGHTDOWN corners from the expanded values. This
        // gives four distinct columns: (minX, minZ), (maxX+1, maxZ+1), (minX, maxZ+1) and (maxX+1,
        // minZ).
        final BlockCoordOwned first =
                new BlockCoordOwned(
                        BlockCoordOwned.Corner.LEFTUP,
                        this.min.getWorld(),
                        this.min.getX(),
                        expandedMax.getY(),
                        expandedMax.getZ());
        final BlockCoordOwned second =
                new BlockCoordOwned(
                        BlockCoordOwned.Corner.RIGHTDOWN,
                        this.min.getWorld(),
                        expandedMax.getX(),
                        this.min.getY(),
                        this.min.getZ());

        return new BlockCoordOwned[]{
                this.min,
                expandedMax,
                first,
                second,
        };
    }

    private int distance(final int a, final int b) {
        return Math.abs(a - b);
    }

    /**
     * Draws the four X-parallel edges, one for each pairing of minY/maxY with minZ/maxZ. Inside
     * the X range it walks outward both ways from playerX; past maxX it walks down from maxX;
     * below minX it walks up from minX. Each walk stops at the first point beyond
     * loadDistanceBlocks. For example, with X 0..16 and the player at 5, points run 5..16 and then
     * 4..0 while in range.
     */
    private void addXLines(final Collection<int[]> target, final int playerX, final int playerY, final int playerZ, final int minX, final int maxX, final int minY, final int maxY, final int minZ, final int maxZ) {
        if (playerX >= minX && playerX <= maxX) {
            for (final int currY : new int[]{minY, maxY}) {
                for (final int currZ : new int[]{minZ, maxZ}) {
                    for (int x = playerX; x <= maxX && SpawnUtil.distance3d(x, currY, currZ, playerX, playerY, playerZ) <= ViewDistanceConstants.loadDistanceBlocks; x++) {
                        this.addPoint(target, x, currY, currZ);
                    }

                    for (int x = playerX - 1; x >= minX && SpawnUtil.distance3d(x, currY, currZ, playerX, playerY, playerZ) <= ViewDistanceConstants.loadDistanceBlocks; x--) {
                        this.addPoint(target, x, currY, currZ);
                    }
                }
            }
        } else if (playerX > maxX) {
            for (final int currY : new int[]{minY, maxY}) {
                for (final int currZ : new int[]{minZ, maxZ}) {
                    for (int x = maxX; x >= minX && SpawnUtil.distance3d(x, currY, currZ, playerX, playerY, playerZ) <= ViewDistanceConstants.loadDistanceBlocks; x--) {
                        this.addPoint(target, x, currY, currZ);
                    }
                }
            }
        } else {
            for (final int currY : new int[]{minY, maxY}) {
                for (final int currZ : new int[]{minZ, maxZ}) {
                    for (int x = minX; x <= maxX && SpawnUtil.distance3d(x, currY, currZ, playerX, playerY, playerZ) <= ViewDistanceConstants.loadDistanceBlocks; x++) {
                        this.addPoint(target, x, currY, currZ);
                    }
                }
            }
        }
    }

    /**
     * Mirrors addXLines along Z, for the edges at each pairing of minY/maxY with minX/maxX.
     */
    private void addZLines(final Collection<int[]> target, final int playerX, final int playerY, final int playerZ, final int minX, final int maxX, final int minY, final int maxY, final int minZ, final int maxZ) {
        if (playerZ >= minZ && playerZ <= maxZ) {
            for (final int currY : new int[]{minY, maxY}) {
                for (final int currX : new int[]{minX, maxX}) {
                    for (int z = playerZ; z <= maxZ && SpawnUtil.distance3d(currX, currY, z, playerX, playerY, playerZ) <= ViewDistanceConstants.loadDistanceBlocks; z++) {
                        this.addPoint(target, currX, currY, z);
                    }

                    for (int z = playerZ - 1; z >= minZ && SpawnUtil.distance3d(currX, currY, z, playerX, playerY, playerZ) <= ViewDistanceConstants.loadDistanceBlocks; z--) {
                        this.addPoint(target, currX, currY, z);
                    }
                }
            }
        } else if (playerZ > maxZ) {
            for (final int currY : new int[]{minY, maxY}) {
                for (final int currX : new int[]{minX, maxX}) {
                    for (int z = maxZ; z >= minZ && SpawnUtil.distance3d(currX, currY, z, playerX, playerY, playerZ) <= ViewDistanceConstants.loadDistanceBlocks; z--) {
                        this.addPoint(target, currX, currY, z);
                    }
                }
            }
        } else {
            for (final int currY : new int[]{minY, maxY}) {
                for (final int currX : new int[]{minX, maxX}) {
                    for (int z = minZ; z <= maxZ && SpawnUtil.distance3d(currX, currY, z, playerX, playerY, playerZ) <= ViewDistanceConstants.loadDistanceBlocks; z++) {
                        this.addPoint(target, currX, currY, z);
                    }
                }
            }
        }
    }

    private void addCornerPoints(final Player player, final Collection<int[]> target, final int x, final int minY, final int maxY, final int z, final boolean all) {
        if (all || SpawnUtil.distance3dToLocation(x, minY, z, player.getLocation()) <= ViewDistanceConstants.loadDistanceBlocks) {
            this.addPoint(target, x, minY, z);
        }

        if (all || SpawnUtil.distance3dToLocation(x, maxY, z, player.getLocation()) <= ViewDistanceConstants.loadDistanceBlocks) {
            this.addPoint(target, x, maxY, z);
        }
    }

    /**
     * These BoundingBox accessors map onto the min, center and max getters.
     */
    @Override
    public @NotNull BlockCoordinate getMin() {
        return this.getMinCoordinate();
    }

    @Override
    public @NotNull BlockCoordinate getMiddle() {
        return this.getCenter();
    }

    @Override
    public @NotNull BlockCoordinate getMax() {
        return this.getMaxCoordinate();
    }
}
