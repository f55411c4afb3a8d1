/*
 * Holds one land's claims inside a single world: a table of claimed chunk positions keyed by chunk
 * x and z, named sub-areas keyed by normalized name, and land blocks keyed by id. Claims and
 * unclaims run as futures on one static single-thread executor, fire events through EventBus, and
 * keep the world's per-region chunk cache in step. Mutations raise a pending-save flag that save()
 * clears once the world has stored the container. Connectivity checks (canRemoveChunks,
 * canMergeWith, splitIntoGroups) and outline tracing all build on groupChunks. The inclusive
 * minY..maxY range gates block and region lookups.
 */
package me.selsarel.lands.area;

import com.google.common.collect.HashBasedTable;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.command.land.SetSpawnCommand;
import me.selsarel.lands.land.block.AbstractLandBlock;
import me.selsarel.lands.land.block.MainLandBlock;
import me.selsarel.lands.core.location.ChunkPos2;
import me.selsarel.lands.core.location.CuboidRegion2;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.visualization.AreaVisualization;
import me.selsarel.lands.integration.map.MapIntegration;
import me.selsarel.lands.integration.map.MapIntegration.CellGrid;
import me.selsarel.lands.integration.map.MapIntegration.Direction;
import me.selsarel.lands.integration.map.area.MapArea;
import me.selsarel.lands.util.common.ColorUtil;
import me.selsarel.lands.util.common.EventBus;
import me.selsarel.lands.util.LandsLog;
import me.selsarel.lands.api.events.ChunkDeleteEvent;
import me.selsarel.lands.api.events.ChunkPostClaimEvent;
import me.selsarel.lands.api.events.ChunkPreClaimEvent;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.land.ChunkCoordinate;
import me.selsarel.lands.api.land.Container;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.LandArea;
import me.selsarel.lands.api.land.LandWorld;
import me.selsarel.lands.api.land.block.LandBlock;
import me.selsarel.lands.api.land.block.LandBlockType;
import me.selsarel.lands.api.land.block.removalreason.BlockRemovalReason;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandContainer implements ChangeSaveable, Container {

    /**
     * Row key is chunk x, column key is chunk z; addChunk fills it and unclaimChunkAsync removes
     * from it.
     */
    private final HashBasedTable<Integer, Integer, ChunkPos2> chunks;
    public final ClaimedLand land;
    public final ClaimedWorld world;
    /**
     * Keyed by ColorUtil.normalize of the area name; addArea, removeArea and getAreaByName all
     * normalize the same way, so lookups differing only in what normalize strips still match.
     */
    private final Map<String, LandAreaImpl> areas = new HashMap<>();
    private boolean autoSave;
    /**
     * Starts at construction time and is refreshed only by setChangeSaveTime; compareToSave orders
     * containers by it.
     */
    private long lastChangeSave = System.currentTimeMillis();
    /**
     * Inclusive vertical bounds, first set by the constructor through updateYRange; both are 0
     * until that call.
     */
    private int minY, maxY;
    /**
     * Raised by setSaveChange, cleared by setChangeSaveTime, reported by hasSaveChange.
     */
    private boolean saveChangePending = false;
    private final Map<String, AbstractLandBlock> landBlocks = new HashMap<>();

    /**
     * Static, so claim and unclaim tasks from every container run one at a time, in submission
     * order, on the same thread.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * One member per land block, named by its id and holding that block's own JSON.
     */
    public JsonObject landBlocksToJson() {
        JsonObject jsonObject = new JsonObject();

        for (Map.Entry<String, AbstractLandBlock> entry : landBlocks.entrySet()) {
            jsonObject.add(entry.getKey(), entry.getValue().toJson());
        }

        return jsonObject;
    }

    public final boolean hasLandBlockAt(@NotNull Block block) {
        return getLandBlockAt(block.getType(), block.getX(), block.getY(), block.getZ()) != null;
    }

    public final boolean hasLandBlockAt(Material material, int x, int y, int z) {
        return getLandBlockAt(material, x, y, z) != null;
    }

    public LandContainer(@NotNull ClaimedLand land, @NotNull ClaimedWorld world, boolean save) {
        this(land, world, HashBasedTable.create(), save);
    }

    /**
     * Linear scan over all blocks comparing the type by identity; returns a new list, empty when
     * none match.
     */
    public final Collection<AbstractLandBlock> getLandBlocksOfType(me.selsarel.lands.api.land.block.LandBlockType type) {
        return getLandBlocks().stream()
                .filter(landBlock -> landBlock.getType() == type)
                .collect(Collectors.toList());
    }

    /**
     * Returns the first MainLandBlock met in HashMap iteration order, so with several present,
     * which one comes back is not defined.
     */
    @Nullable
    public final MainLandBlock getMainLandBlock() {
        for (AbstractLandBlock landBlock : getLandBlocks()) {
            if (landBlock instanceof MainLandBlock) {
                return (MainLandBlock) landBlock;
            }
        }

        return null;
    }

    public final AbstractLandBlock getLandBlockAt(@NotNull Block block) {
        return getLandBlockAt(block.getType(), block.getX(), block.getY(), block.getZ());
    }

    /**
     * @param refreshChunk true to search the land blocks even if the chunk isn't claimed by this container.
     * @return land blocks in chunk
     */
    @NotNull
    public final Collection<AbstractLandBlock> getLandBlocksAt(@Nullable LandBlockType landBlockType, final int chunkX, final int chunkZ, boolean refreshChunk) {
        // With refreshChunk false, an unclaimed chunk short-circuits to an immutable empty list;
        // otherwise a new list of matching blocks is built, and a null type matches every block.
        if (refreshChunk || chunks.contains(chunkX, chunkZ)) {
            Collection<AbstractLandBlock> landBlocks = new ArrayList<>();

            for (AbstractLandBlock landBlock : getLandBlocks()) {
                if ((landBlockType == null || landBlockType == landBlock.getType()) && landBlock.isInChunk(chunkX, chunkZ)) {
                    landBlocks.add(landBlock);
                }
            }

            return landBlocks;
        }

        return Collections.emptyList();
    }

    /**
     * @param refreshChunk true to search the land blocks even if the chunk isn't claimed by this container.
     * @return land blocks in chunk
     */
    @NotNull
    public final Collection<AbstractLandBlock> getLandBlocksAt(final int chunkX, final int chunkZ, boolean refreshChunk) {
        return getLandBlocksAt(null, chunkX, chunkZ, refreshChunk);
    }

    @Nullable
    public AbstractLandBlock findLandBlockById(String id) {
        // Id lookup only; unlike getLandBlockAt, no y-range or material condition applies.
        return landBlocks.get(id);
    }

    @Nullable
    public AbstractLandBlock getLandBlockAt(@Nullable Material type, final int x, final int y, final int z) {
        // The scan runs only when y lies in minY..maxY and isIgnoredMaterial(type) returns true;
        // the first block in map order whose containsBlock accepts the point is returned.
        if (y >= minY && y <= maxY && AbstractLandBlock.isIgnoredMaterial(type)) {
            for (AbstractLandBlock landBlock : getLandBlocks()) {
                if (landBlock.containsBlock(x, y, z)) {
                    return landBlock;
                }
            }
        }

        return null;
    }

    @Override
    @NotNull
    public Collection<AbstractLandBlock> getLandBlocks() {
        // HashMap.values() is a live view backed by the map, so later puts and removes show
        // through it.
        return landBlocks.values();
    }

    public final void updateLandBlock(@Nullable LandPlayer player, @NotNull AbstractLandBlock landBlock, boolean save, @Nullable Runnable runnable) {
        // Looked up before the callback is built, so "other" is whichever block held this id when
        // the call started.
        AbstractLandBlock other = landBlocks.get(landBlock.getId());

        // an already indexed block with the same id is removed before the new one is stored
        final Runnable actualRunnable = () -> {
            landBlocks.put(landBlock.getId(), landBlock);

            if (save) {
                setSaveChange();
            }

            if (runnable != null) {
                runnable.run();
            }
        };

        // With an existing block, the put, the save flag and the caller's runnable happen only
        // through the callback handed to removeWithReason, with BLOCK_BREAK as the reason.
        if (other != null) {
            other.removeWithReason(player, BlockRemovalReason.BLOCK_BREAK, actualRunnable);
        } else {
            actualRunnable.run();
        }
    }

    public final void removeLandBlock(@NotNull AbstractLandBlock landBlock) {
        // The save flag is raised even when no block was stored under this id.
        landBlocks.remove(landBlock.getId());
        setSaveChange();
    }

    public final void refreshLandBlocks(final int chunkX, final int chunkZ) {
        // Only blocks reporting isInChunk for the given chunk are re-verified.
        getLandBlocks().forEach(landBlock -> {
            if (landBlock.isInChunk(chunkX, chunkZ)) {
                landBlock.verify();
            }
        });
    }

    public LandContainer(@NotNull ClaimedLand land, @NotNull ClaimedWorld world, HashBasedTable<Integer, Integer, ChunkPos2> chunks, boolean save) {
        this.land = land;
        this.world = world;
        this.chunks = chunks;
        this.autoSave = save;

        // Example: a LAND with world bounds -64 and 319. Both fields are still 0, so updateYRange
        // sees neither a raised minimum nor a lowered maximum, takes its else branch, and stores
        // -64..319. Any other land type always gets the fixed -64..319.
        if (land.landType == LandType.LAND) {
            updateYRange(world.minY, world.maxY);
        } else {
            updateYRange(-64, 319);
        }

        // Registered with the land last, once every field above is set.
        land.addContainer(this);
    }

    public JsonObject areasToJson() {
        JsonObject areas = new JsonObject();
        getAreaCollection().forEach(area -> {
            JsonObject json = area.toJson();
            if (json != null) {
                // Members are named by the area's numeric id as a string; areas whose toJson
                // returns null are omitted.
                areas.add(String.valueOf(area.getNumericId()), json);
            }
        });

        return areas;
    }

    //check if remaining chunks are linked after removal of new chunks
    public boolean canRemoveChunks(@NotNull Collection<ChunkPos2> remove, @NotNull PlayerLandData player) {
        // Removing as many chunks as the container holds, or any removal from a container of two
        // chunks or fewer, is allowed without a connectivity check. Only counts are compared, not
        // which chunks.
        if (remove.size() != chunks.size() && getChunkCount() > 2) {
            Collection<Collection<ChunkPos2>> groups = splitIntoGroups(getLandChunks());

            // a location that is going to be removed
            ChunkPos2 mainLoc = remove.iterator().next();

            for (Collection<ChunkPos2> group : groups) {
                if (!group.contains(mainLoc)) {
                    continue;
                }

                // remove locations
                Collection<ChunkPos2> mainGroup = group.stream().filter(pos -> !remove.contains(pos)).collect(Collectors.toList());

                // The whole group is being removed, so no split can remain.
                if (mainGroup.isEmpty()) {
                    return true;
                }

                // split the remaining locations into groups
                Collection<Collection<ChunkPos2>> splitGroups = splitIntoGroups(mainGroup);

                // can only remove chunks if there is only one group left
                if (splitGroups.size() > 1) {
                    // Example: claimed (0,0), (1,0), (2,0) with (1,0) removed leaves (0,0) and
                    // (2,0), which do not touch, so two groups come back; the player is shown them
                    // and the removal is refused.
                    new AreaVisualization(player, splitGroups);
                    return false;
                }

                return true;
            }

            // Reached when the first removed chunk is in no group, meaning it is not claimed here.
            return true;
        }

        return true;
    }

    public JsonArray chunksToJson() {
        JsonArray array = new JsonArray();
        new ArrayList<>(getLandChunks()).forEach(chunk -> array.add(chunk.toJson()));

        return array;
    }

    public CompletableFuture<Boolean> claimChunkAsync(@Nullable LandPlayer player, final int x, final int z, boolean check, boolean saveChange, boolean updateLevel, boolean callEvent, boolean save) {
        // Resolved on the calling thread; a world unknown to the database completes immediately
        // with false and schedules nothing.
        ClaimedWorld worldData = Lands.getPlugin().getDatabase().getClaimedWorld(getWorldData().getWorld());

        if (worldData == null) {
            return CompletableFuture.completedFuture(false);
        }

        return CompletableFuture.supplyAsync(() -> {
            {
                // Refuses a chunk that some other land already holds.
                ClaimedLand landCheck = Lands.getPlugin().getDatabase().getLandAt(world.getWorld(), x, z);

                if (landCheck != null && !landCheck.equals(land)) {
                    return false;
                }
            }

            // A true result from EventBus.call on the pre-claim event stops the claim before
            // anything changes.
            if (callEvent && EventBus.call(new ChunkPreClaimEvent(land, player, world, x, z))) {
                return false;
            }

            boolean claimed = false;

            // Only a chunk not yet in the table counts as claimed; an existing one makes the
            // future complete with false and skips every step below.
            if (!chunks.contains(x, z)) {
                ChunkPos2.create(this, x, z, System.currentTimeMillis(), check);
                claimed = true;
            }

            if (claimed && save) {
                // Registration with the world is handed to the LandsLog scheduler rather than run
                // on this executor thread.
                LandsLog.getScheduler().runTask(() -> worldData.registerChunk(this, x, z, true));
            }

            if (claimed) {
                if (saveChange) {
                    setSaveChange();
                }

                if (callEvent) {
                    EventBus.call(new ChunkPostClaimEvent(player, land, worldData, x, z));
                }

                if (updateLevel) {
                    // The land refreshes its chunk-derived state and then flags a level update;
                    // both are skipped when updateLevel is false.
                    land.onChunksChanged();
                    land.markLevelUpdate();
                }

                return true;
            }

            return false;
        }, executor);
    }

    public List<MapArea> groupChunks(@NotNull Collection<ChunkPos2> allChunks) {
        List<MapArea> areas = new ArrayList<>();

        LinkedList<ChunkPos2> toDo = new LinkedList<>();
        CellGrid workWith = new CellGrid();

        for (ChunkPos2 pos : allChunks) {
            workWith.mark(pos.getX(), pos.getZ());
            toDo.addLast(pos);
        }

        LinkedList<ChunkPos2> nextToDo;
        LinkedList<ChunkPos2> thisAreaLocs;
        CellGrid thisArea;

        // The loop ends after a pass that deferred nothing, leaving nextToDo null.
        while (toDo != null) {
            nextToDo = null;
            thisAreaLocs = null;
            thisArea = null;

            int lowestSlot = Integer.MAX_VALUE;
            int areaPriority = Integer.MAX_VALUE;

            for (ChunkPos2 pos : toDo) {
                int x = pos.getX();
                int z = pos.getZ();

                if (thisArea == null && workWith.contains2(x, z)) {
                    // create new area
                    thisArea = new CellGrid();
                    thisAreaLocs = new LinkedList<>();
                    // fill area with the location and nearby locations
                    MapIntegration.fillRegion(workWith, thisArea, x, z);
                    // add the location as well
                    thisAreaLocs.add(pos);

                    lowestSlot = x;
                    areaPriority = z;
                } else if (thisArea != null && thisArea.contains2(x, z)) {
                    thisAreaLocs.add(pos);

                    // Tracks the member with the smallest x, and the smallest z among those.
                    // Example: members (2,5), (4,1), (2,3) end with slot 2 and priority 3, the
                    // start corner traceOutline uses.
                    if (x < lowestSlot) {
                        lowestSlot = x;
                        areaPriority = z;
                    } else if (x == lowestSlot && z < areaPriority) {
                        areaPriority = z;
                    }
                } else {
                    if (nextToDo == null) {
                        nextToDo = new LinkedList<>();
                    }

                    nextToDo.add(pos);
                }
            }

            toDo = nextToDo;

            if (thisArea != null) {
                areas.add(new MapArea(thisArea, thisAreaLocs, lowestSlot, areaPriority));
            }
        }

        return areas;
    }

    @Override
    public int compareToSave(ChangeSaveable o) {
        // Containers saved longer ago sort first.
        return Long.compare(getLastChangeSave(), o.getLastChangeSave());
    }

    public boolean hasChunks() {
        return !chunks.isEmpty();
    }

    @Override
    public CompletableFuture<Void> delete() {
        // Unclaims every chunk with ADMIN reason and LAND_DELETION type; the resulting boolean is
        // dropped.
        return unclaimChunks(null, DeleteReason.ADMIN, ChunkDeleteEvent.UnclaimType.LAND_DELETION, true).thenRun(() -> {
        });
    }

    public CompletableFuture<Boolean> unclaimChunks(@Nullable PlayerLandData player, DeleteReason reason, ChunkDeleteEvent.UnclaimType type, boolean all) {
        // Iterates over a copy because deleteArea may change the areas map during the loop.
        for (LandAreaImpl area : new ArrayList<>(areas.values())) {
            area.deleteArea(player);
        }

        Collection<CompletableFuture<ChunkPos2>> futures = new ArrayList<>();

        // Copied first because each unclaim removes its chunk from the table the view is backed
        // by. The "all" flag is passed as callEvent, so delete events fire only when it is true,
        // and save is false, so no per-chunk save flag or level update happens here.
        new ArrayList<>(getLandChunks()).forEach(chunk -> {
            futures.add(unclaimChunkAsync(player, reason, type, chunk.x, chunk.z, all, false));
        });

        // Runs once every per-chunk future has finished; if a cancelled event kept any chunk, or
        // any area survived, the container stays and the result is false.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(value -> {
            if (!hasChunksOrAreas()) {
                if (autoSave()) {
                    // The database record is deleted only for auto-saving containers; the land
                    // detaches the container either way.
                    Lands.getPlugin().getDatabase().deleteContainer(world.getName(), land.getId());
                }

                land.removeContainer(this);
                return true;
            }

            return false;
        });
    }

    public LandAreaImpl getAreaById(int id) {
        // Linear scan by numeric id; null when no area has it.
        for (LandAreaImpl area : getAreaCollection()) {
            if (area.getNumericId() == id) {
                return area;
            }
        }

        return null;
    }

    public LandAreaImpl getAreaByName(String name) {
        name = ColorUtil.normalize(name);
        return areas.get(name);
    }

    /**
     * Should be used to calculate the region of the current location the player is at or searching for.
     *
     * @return region area or land if block is not in any region.
     * @see LandContainer#getRegionAt(int, int, int)
     */
    public AbstractArea getRegionAt(@NotNull Location location) {
        return getRegionAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * Get the region at the block location - given region or land by default.
     *
     * @param x x position of block in region
     * @param y y position of block in region
     * @param z z position of block in region
     * @return either the region area the block is in, or the land if none of custom regions contain the block. null if not in y level.
     */
    public @Nullable AbstractArea getRegionAt(int x, int y, int z) {
        // Outside minY..maxY the result is null; inside, the first area in map iteration order
        // whose region contains the point wins, else the land's default area.
        if (y >= minY && y <= maxY) {
            for (LandAreaImpl area : getAreaCollection()) {
                CuboidRegion2 region = area.getArea();
                if (region != null && region.contains(x, y, z)) {
                    return area;
                }
            }

            return land.getDefaultAreaRaw();
        }

        return null;
    }

    @NotNull
    @Override
    public Collection<? extends LandArea> getAreas() {
        return areas.values();
    }

    /**
     * @return an optional that contains the areas whose region intersects the given region, or is empty if there are none.
     */
    @NotNull
    public Optional<Collection<LandAreaImpl>> getConflictingAreas(@NotNull CuboidRegion2 region, boolean check) {
        // Created lazily so that no intersections yield an empty Optional rather than an empty
        // list.
        Collection<LandAreaImpl> conflicts = null;

        for (LandAreaImpl area : getAreaCollection()) {
            CuboidRegion2 areaRegion = area.getArea();
            if (areaRegion != null && areaRegion.intersects(region, check)) {
                if (conflicts == null) {
                    conflicts = new ArrayList<>();
                }

                if (!conflicts.contains(area)) {
                    conflicts.add(area);
                }
            }
        }

        return Optional.ofNullable(conflicts);
    }

    public Collection<LandAreaImpl> getAreaCollection() {
        return areas.values();
    }

    public long getVolume() {
        // Example: minY -64 and maxY 319 give 256 * (319 + 64) = 98048, the 16x16 columns of a
        // chunk times that height.
        return 256L * (maxY + Math.abs(minY));
    }

    public ChunkPos2 getChunk(int x, int z) {
        // Null when the chunk is not claimed here.
        return chunks.get(x, z);
    }

    @Override
    @NotNull
    public Collection<? extends ChunkCoordinate> getChunks() {
        return getChunkCoordinates();
    }

    public Collection<? extends ChunkCoordinate> getChunkCoordinates() {
        // Live view of the table's values, not a copy.
        return chunks.values();
    }

    @NotNull
    public Collection<ChunkPos2> getLandChunks() {
        return chunks.values();
    }

    public List<Collection<ChunkPos2>> splitIntoGroups(@NotNull Collection<ChunkPos2> group) {
        List<Collection<ChunkPos2>> groups = new ArrayList<>();

        for (MapArea area : groupChunks(group)) {
            groups.add(area.regions);
        }

        return groups;
    }

    /**
     * For each connected group, walks its border and stores the outline's corner points, in
     * chunk-corner coordinates where cell (x,z) spans x..x+1 and z..z+1, into the MapArea. With a
     * chunk given, returns only the first area whose polygon contains it; otherwise returns all
     * areas.
     */
    public Collection<MapArea> traceOutline(@Nullable me.selsarel.lands.api.blockworks.ChunkCoordinate chunk) {
        Collection<MapArea> areas = groupChunks(getLandChunks());

        for (MapArea area : areas) {
            final int lowestSlot = area.slot;
            final int areaPriority = area.priority;

            int prevX = area.slot;
            int prevZ = area.priority;

            int currentX = prevX;
            int currentY = prevZ;

            Direction direction = Direction.XPLUS;

            // walk along the border of the area and collect the corner points of its outline
            List<int[]> outlinePoints = new ArrayList<>();
            outlinePoints.add(new int[]{currentX, currentY});

            // The walk starts at the area's lowest-x, lowest-z cell heading XPLUS and ends when it
            // is back on that cell heading ZMINUS. Example for the single cell (0,0): points
            // (0,0), (1,0), (1,1), (0,1), then the loop stops.
            while (!(currentX == lowestSlot && currentY == areaPriority && direction == Direction.ZMINUS)) {
                int nextX;
                int nextZ;

                // The area is kept on the walker's right: each case first tests the cell straight
                // ahead, then the diagonal cell on the outer side; a missing cell ahead is a
                // convex corner, a present diagonal is a concave corner where the walker steps
                // onto that diagonal.
                switch (direction) {
                    case XPLUS:
                        if (!area.integration.contains2(currentX + 1, currentY)) {
                            // turn right
                            outlinePoints.add(new int[]{currentX + 1, currentY});
                            direction = Direction.ZPLUS;
                        } else {
                            if (!area.integration.contains2(currentX + 1, currentY - 1)) {
                                // go forward
                                currentX++;
                            } else {
                                // turn left
                                outlinePoints.add(new int[]{currentX + 1, currentY});
                                direction = Direction.ZMINUS;

                                currentX++;
                                currentY--;
                            }
                        }

                        break;
                    case XMINUS:
                        if (!area.integration.contains2(currentX - 1, currentY)) {
                            //turn right
                            outlinePoints.add(new int[]{currentX, currentY + 1});
                            direction = Direction.ZMINUS;
                        } else {
                            if (!area.integration.contains2(currentX - 1, currentY + 1)) {
                                //go forward
                                currentX--;
                            } else {
                                //turn left
                                outlinePoints.add(new int[]{currentX, currentY + 1});
                                direction = Direction.ZPLUS;

                                currentX--;
                                currentY++;
                            }
                        }

                        break;
                    case ZMINUS:
                        if (!area.integration.contains2(currentX, currentY - 1)) {
                            //turn right
                            outlinePoints.add(new int[]{currentX, currentY});
                            direction = Direction.XPLUS;
                        } else {
                            if (!area.integration.contains2(currentX - 1, currentY - 1)) {
                                //go forward
                                currentY--;
                            } else {
                                //turn left
                                outlinePoints.add(new int[]{currentX, currentY});
                                direction = Direction.XMINUS;

                                currentX--;
                                currentY--;
                            }
                        }

                        break;
                    case ZPLUS:
                        if (!area.integration.contains2(currentX, currentY + 1)) {
                            //turn right
                            nextX = currentX + 1;
                            nextZ = currentY + 1;
                            outlinePoints.add(new int[]{nextX, nextZ});
                            direction = Direction.XMINUS;
                        } else {
                            if (!area.integration.contains2(currentX + 1, currentY + 1)) {
                                //go forward
                                currentY++;
                            } else {
                                //turn left
                                outlinePoints.add(new int[]{currentX + 1, currentY + 1});
                                direction = Direction.XPLUS;

                                currentX++;
                                currentY++;
                            }
                        }

                        break;
                }
            }

            // Unpacked into parallel arrays because setPoints takes x and z coordinates
            // separately.
            int[] x2 = new int[outlinePoints.size()];
            int[] y = new int[outlinePoints.size()];

            for (int i = 0; i < outlinePoints.size(); i++) {
                int[] ints = outlinePoints.get(i);
                x2[i] = ints[0];
                y[i] = ints[1];
            }

            area.setPoints(x2, y);

            if (chunk != null) {
                // Once a match is found the loop breaks, so areas after it get no points from this
                // call.
                if (area.getPolygon().contains(chunk.x, chunk.z)) {
                    areas = Collections.singletonList(area);
                    break;
                }
            }
        }

        return areas;
    }

    @NotNull
    public ClaimedLand getLand2() {
        return land;
    }

    public Collection<? extends LandArea> getAreaValues() {
        return areas.values();
    }

    @NotNull
    public ClaimedWorld getWorldData() {
        return world;
    }

    @Override
    public long getLastChangeSave() {
        return lastChangeSave;
    }

    @Override
    public int getMaxY() {
        return maxY;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    public @NotNull String getWorldName() {
        return world.getName();
    }

    public ChunkPos2[] getAdjacentChunks(final int x, final int z) {
        // Edge neighbours in the order -x, +x, -z, +z; unclaimed ones are null entries.
        ChunkPos2[] array = {
                getChunk(x - 1, z),
                getChunk(x + 1, z),
                getChunk(x, z - 1),
                getChunk(x, z + 1),
        };

        return array;
    }

    public int getChunkCount(boolean excludeIgnored) {
        if (!excludeIgnored) {
            return getChunkCount();
        }

        // Counts only chunks whose isIgnored is false.
        return (int) chunks.values().stream().filter(pos -> !pos.isIgnored()).count();
    }

    public int getChunkCount() {
        return chunks.size();
    }

    @Override
    @NotNull
    public me.selsarel.lands.api.land.LandWorld getWorld() {
        return world;
    }

    public int getTopY() {
        return maxY;
    }

    public int getBottomY() {
        return minY;
    }

    public boolean hasAreas() {
        return !areas.isEmpty();
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return chunks.contains(x, z);
    }

    public boolean hasChunkAtBlock(int x, int y, int z) {
        // Arithmetic shift maps block to chunk with floor rounding, so block x -1 lands in chunk
        // -1; y plays no part.
        return chunks.contains(x >> 4, z >> 4);
    }

    public boolean hasChunksOrAreas() {
        return !chunks.isEmpty() || !areas.isEmpty();
    }

    @Override
    public boolean hasSaveChange() {
        return saveChangePending;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public void addArea(LandAreaImpl area, boolean save) {
        // putIfAbsent returns the previous holder of the name or null. A new name is stored and,
        // with save, flagged; the same area already present changes nothing; a different area
        // under that name keeps its place in the map, yet the save flag is still raised.
        if (!area.equals(areas.putIfAbsent(ColorUtil.normalize(area.getName()), area))) {
            if (save) {
                setSaveChange();
            }
        }
    }

    public void addChunk(ChunkPos2 pos) {
        int x = pos.getX();
        int z = pos.getZ();

        // Chunks are grouped into 32x32-chunk regions by shifting by 5. Example: chunk (40,-3)
        // falls in region (1,-1), whose cache is created on first use and then records this land.
        chunks.put(x, z, pos);

        int middleX = x >> 5;
        int middleZ = z >> 5;

        WorldChunkCache chunkCache = world.getChunkCache(middleX, middleZ);

        if (chunkCache == null) {
            chunkCache = new WorldChunkCache(world, middleX, middleZ);
            world.addChunkCache(chunkCache);
        }

        chunkCache.addLand(land);
    }

    public boolean isBorderChunk(int x, int z) {
        // True when any of the four edge neighbours is unclaimed; whether (x,z) itself is claimed
        // is not checked.
        return !hasChunk(x - 1, z) || !hasChunk(x + 1, z) || !hasChunk(x, z - 1) || !hasChunk(x, z + 1);
    }

    public boolean canMergeWith(LandContainer other) {
        // An empty other container always merges; otherwise both chunk sets are pooled and must
        // form at most one connected group.
        Collection<ChunkPos2> group = new ArrayList<>(other.getLandChunks());

        if (group.isEmpty()) {
            return true;
        }

        group.addAll(getLandChunks());

        return splitIntoGroups(group).size() < 2;
    }

    @Override
    public boolean isInYLevel(final int level) {
        return level >= minY && level <= maxY;
    }

    @Override
    public String toString() {
        return "Container{" +
                "land=" + land.toString() +
                ",world=" + world.getName() +
                '}';
    }

    /**
     * Remove area from land.
     *
     * @return true if area was removed, false if area didn't exist.
     */
    public boolean removeArea(LandAreaImpl area) {
        // Removes whatever area is stored under this area's normalized name, then tears that
        // removed one down and flags a save.
        LandAreaImpl removed = areas.remove(ColorUtil.normalize(area.getName()));

        if (removed == null) {
            return false;
        }

        removed.removeWithReason((PlayerLandData) null, true, false);
        setSaveChange();

        return true;
    }

    @Override
    public CompletableFuture<Void> save() {
        // thenRun fires only on normal completion, so a failed save leaves the pending flag set
        // and the old timestamp in place.
        return world.saveContainer(this).thenRun(this::setChangeSaveTime);
    }

    @Override
    public boolean forceSaveOnShutdown() {
        // True as soon as any one area asks to be saved on shutdown.
        for (LandAreaImpl area : getAreaCollection()) {
            if (area.forceSaveOnShutdown()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean exists() {
        // Compares against the container the land returns for this world, called with false as its
        // second argument.
        return equals(land.getChunkContainer(world.bukkitWorld, false));
    }

    @Override
    public void setUserInteractionChange() {
    }

    @Override
    public void setChangeSaveTime() {
        saveChangePending = false;
        lastChangeSave = System.currentTimeMillis();
    }

    @Override
    public void setSaveChange() {
        // Logs through EventBus at level 1 before raising the pending flag.
        EventBus.log("Container change", null, 1);
        saveChangePending = true;
    }

    public void updateYRange(int newMinY, int newMaxY) {
        // True when the range shrinks on either side. Example: -64..319 to 0..319 raises the
        // minimum, so bounds are stored first and each area recomputes its location; 0..255 to
        // -64..319 only grows, so each area with a region gets the new bounds before they are
        // stored.
        boolean shouldUpdate = newMinY > minY || newMaxY < maxY;

        if (shouldUpdate) {
            minY = newMinY;
            maxY = newMaxY;
            getAreaCollection().forEach(LandAreaImpl::updateLocation);
        } else {
            getAreaCollection().forEach(area -> {
                if (area.hasRegion()) {
                    assert area.getArea() != null;
                    area.getArea().setYRange(newMinY, newMaxY);
                }
            });

            minY = newMinY;
            maxY = newMaxY;
        }
    }

    @Deprecated
    public JsonObject toJson() {
        JsonObject properties = new JsonObject();
        // Produces members "chunks" and "areas" from chunksToJson and areasToJson.
        properties.add("chunks", chunksToJson());
        properties.add("areas", areasToJson());

        return properties;
    }

    public CompletableFuture<ChunkPos2> unclaimChunkAsync(@Nullable LandPlayer player, DeleteReason reason, ChunkDeleteEvent.UnclaimType type, final int x, final int z, boolean callEvent, boolean save) {
        return CompletableFuture.supplyAsync(() -> {
            // Runs on the shared executor; a true result from EventBus.call on the delete event
            // leaves the chunk in place and completes with null.
            if (callEvent && EventBus.call(new ChunkDeleteEvent(player, reason, type, this.world.bukkitWorld, land, x, z))) {
                return null;
            }

            ChunkPos2 removed = chunks.remove(x, z);

            // A chunk that was not claimed completes with null, so null from this future means
            // nothing was removed.
            if (removed == null) {
                return null;
            }

            removed.unclaim(player, true);

            // With save false, as unclaimChunks passes, neither the save flag nor the land's chunk
            // and level refresh happen here.
            if (save) {
                setSaveChange();

                land.onChunksChanged();
                land.markLevelUpdate();
            }

            Location spawn = land.getSpawn();

            // The spawn is removed only when its block, shifted into chunk coordinates, lies in
            // the chunk just unclaimed.
            if (spawn != null && spawn.getBlockX() >> 4 == x && spawn.getBlockZ() >> 4 == z) {
                SetSpawnCommand.removeSpawn(land, player, save);
            }

            // Remove from cache if there's no other chunk there
            final int middleX = x >> 5;
            final int middleZ = z >> 5;

            // The land leaves the 32x32 region cache only when no other chunk of this container
            // remains in that region.
            if (!hasChunkInRegion(middleX, middleZ)) {
                WorldChunkCache chunkCache = world.getChunkCache(middleX, middleZ);

                if (chunkCache != null) {
                    chunkCache.removeLand(land);
                }
            }

            return removed;
        }, executor);
    }

    public boolean hasChunkInRegion(int middleX, int middleZ) {
        // Linear scan over all claimed chunks, comparing each one's region coordinates found by
        // shifting by 5.
        for (ChunkPos2 pos : getLandChunks()) {
            if (pos.x >> 5 == middleX && pos.z >> 5 == middleZ) {
                return true;
            }
        }

        return false;
    }

    public static Executor getExecutor() {
        return executor;
    }

    public boolean autoSave() {
        return autoSave;
    }

    public ChunkPos2 findRemovableChunk(int middleX, int middleZ) {
        // Containers of two chunks or fewer never offer a removable chunk.
        if (getChunkCount() <= 2) {
            return null;
        }

        // (middleX, middleZ) is used as a chunk coordinate here. Each claimed edge neighbour is
        // tested; the first whose only claimed neighbour is that centre chunk, a dead end, is
        // returned. Example: centre (0,0) with (1,0) claimed and (2,0), (1,1), (1,-1) unclaimed
        // returns (1,0).
        for (ChunkPos2 pos : getAdjacentChunks(middleX, middleZ)) {
            if (pos == null) {
                continue;
            }

            boolean connected = false;
            ChunkPos2[] list = getAdjacentChunks(pos.getX(), pos.getZ());

            for (ChunkPos2 pos2 : list) {
                if (pos2 != null) {
                    if (pos2.getX() != middleX || pos2.getZ() != middleZ) {
                        connected = true;
                        break;
                    }
                }
            }

            if (!connected) {
                return pos;
            }
        }

        return null;
    }

    private boolean hasNeighbourChunk(int x, int z) {
        return chunks.contains(x + 1, z) ||
                chunks.contains(x - 1, z) ||
                chunks.contains(x, z + 1) ||
                chunks.contains(x, z - 1);
    }

    @Override
    @NotNull
    public Land getLand() {
        return getLand2();
    }

    @Override
    @Nullable
    public LandBlock getLandBlock(@Nullable Material material, int x, int y, int z) {
        // Same lookup as getLandBlockAt, including its y-range and material conditions.
        return getLandBlockAt(material, x, y, z);
    }
}
