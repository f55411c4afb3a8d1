/*
 * Holds one land's claimed chunks, its named sub-areas and its special land blocks within one
 * world, and turns them to and from JSON. load builds a container from a stored row: it registers
 * each chunk through LandChunkCoord.createAndRegister, then recreates the areas, then the land
 * blocks. toJson writes the same three groups back. Claim and unclaim tasks run on one shared
 * single-thread executor, so they take effect one at a time in the order they were queued. Each
 * change sets the saveChange flag, which save clears once the database write completes. Chunk
 * groups come from buildMapAreas, which also drives the split check, the merge check and the
 * outline.
 */
package me.selsarel.lands.area.model;

import com.google.common.collect.HashBasedTable;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.command.land.SetSpawnCommand;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.impl.blockcoord.Cuboid;
import me.selsarel.lands.impl.blockcoord.chunk.LandChunkCoord;
import me.selsarel.lands.land.cache.ChunkManager;
import me.selsarel.lands.land.cache.block.AbstractLandBlock;
import me.selsarel.lands.land.cache.block.MainBlock;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.DefaultArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.rental.model.RentSign;
import me.selsarel.lands.rental.model.RentalOfferBase;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.visualization.SimpleVisualization;
import me.selsarel.lands.war.CaptureFlagBlock;
import me.selsarel.lands.framework.storage.holder.StorageHolder;
import me.selsarel.lands.framework.persistence.serialize.row.result.ResultRow;
import me.selsarel.lands.framework.persistence.serialize.row.result.source.LoadSource;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.hook.area.update.AreaChangeHandler;
import me.selsarel.lands.integration.map.WebMapIntegration;
import me.selsarel.lands.integration.map.shape.MapArea;
import me.selsarel.lands.sync.event.EventKey;
import me.selsarel.lands.data.event.land.chunk.ChunkUnclaimData;
import me.selsarel.lands.data.event.land.chunk.WorldContainerData;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.api.applicationframework.cache.NodeType;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.api.events.ChunkDeleteEvent;
import me.selsarel.lands.api.events.ChunkPostClaimEvent;
import me.selsarel.lands.api.events.ChunkPreClaimEvent;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.framework.blockutil.UnloadedPosition;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.land.Container;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.LandArea;
import me.selsarel.lands.api.land.LandWorld;
import me.selsarel.lands.api.land.block.LandBlock;
import me.selsarel.lands.api.land.block.LandBlockType;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A container is equal to another when both have the same land and the same world, whatever their
 * contents. claimChunk relies on this to decide whether a chunk's current holder is this
 * container.
 */
public class LandContainer implements StorageHolder, ChangeSaveable, Container {

    /**
     * Row key is chunk x and column key is chunk z, so each claimed chunk column has at most one
     * entry. Claim and unclaim change it from executor tasks, and addChunk changes it from its
     * callers.
     */
    private final HashBasedTable<Integer, Integer, LandChunkCoord> chunks;
    /**
     * addRegion keeps this list free of duplicates by equals. Reads see the list as it was when
     * they started.
     */
    private final Collection<ChunkManager> regions = new CopyOnWriteArrayList<>();
    /**
     * Set by setSaveChange after claims, unclaims and area changes. Cleared by setChangeSaveTime
     * once save completes.
     */
    private final AtomicBoolean saveChange = new AtomicBoolean(false);
    private final @NotNull LandWorldImpl world;
    /**
     * The server name at construction time, from LandsLogger.
     */
    private final String uniqueKey;
    /**
     * Areas are keyed by ConfigUtil.toKey of their name. Two names that normalise to the same key
     * cannot both be held.
     */
    private final Map<String, ClaimedArea> areas = new HashMap<>();
    /**
     * Land blocks are keyed by ConfigUtil.toKey of their id. getLandBlockById, addLandBlock and
     * removeLandBlock all normalise the id the same way.
     */
    private final Map<String, AbstractLandBlock> landBlocks = new HashMap<>();
    private ClaimedLand land;
    /**
     * Set from the constructor argument. load passes true only when the row's source is the
     * database.
     */
    private boolean modified;
    /**
     * Starts at construction time and is moved forward on each completed save. compareToSave
     * orders containers by it.
     */
    private long lastChangeSaveTime = System.currentTimeMillis();
    /**
     * Inclusive vertical bounds. Block lookups, area lookups and isInYLevel all treat any y
     * outside minY..maxY as not part of this container.
     */
    private int minY;
    private int maxY;
    /**
     * One core thread, one maximum thread and an unbounded queue. Every queued claim and unclaim
     * therefore runs strictly one after another in FIFO order, and an idle thread ends after 10
     * seconds.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    static {
        // An idle thread ends, so none is left behind after the plugin is disabled or reloaded.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Returns null when no land matches the row's "land" key. Otherwise it returns a container
     * even when single areas or blocks fail to load; those failures are only logged.
     */
    @Nullable
    public static LandContainer load(@NotNull ResultRow JSONData, @NotNull LandWorldImpl world) {
        ClaimedLand land = Lands.getPlugin().getDatabase().getLandByKey(UlidValue.parse(JSONData.getString("land")));

        if (land == null) {
            return null;
        }

        // The container registers itself with the land in its constructor, before any chunk is
        // read.
        LandContainer container = new LandContainer(land, world, JSONData.getSource() == LoadSource.DATABASE);
        @Nullable JsonArray chunksArray = JSONData.getJsonArray("chunks");

        if (chunksArray != null) {
            chunksArray.forEach(jsonElement -> {
                // Each entry is "x:z:n" or "x:z:n:flag". For "5:-2:0:1" the chunk is x 5, z -2,
                // with 0 parsed as a long and flag true. For "5:-2:0" the flag is false because
                // there are only three parts.
                String[] data = jsonElement.getAsString().split(":");
                LandChunkCoord.createAndRegister(container, Integer.parseInt(data[0]), Integer.parseInt(data[1]), Long.parseLong(data[2]), data.length > 3 && data[3].equals("1"));
            });
        }

        // Areas are read before blocks because a RENTAL block looks up its area in this container.
        @Nullable JsonArray areasArray = JSONData.getJsonArray("areas");

        if (areasArray != null) {
            areasArray.forEach(jsonElement -> {
                JsonObject data = jsonElement.getAsJsonObject();

                try {
                    // The area is created with -1 as the id. A failure here skips only this one
                    // area.
                    LandsDataManager.createArea(land, UlidValue.parse(data.get("ulid").getAsString()), -1, container, world.getWorld(), data);
                } catch (Throwable ex) {
                    LandsLogger.logError("Failed to load area from database. World: " + world.getName() + " Land: " + land.getLandUlid(), ex);
                }
            });
        }

        @Nullable JsonObject blocks = JSONData.getJsonObject("blocks");
        if (blocks != null) {
            blocks.entrySet().forEach(entry -> {
                try {
                    JsonObject blockObject = entry.getValue().getAsJsonObject();

                    LandBlockType type;
                    try {
                        // A type name that is not a LandBlockType constant silently drops this
                        // block. No error is logged.
                        type = LandBlockType.valueOf(blockObject.get("type").getAsString());
                    } catch (IllegalArgumentException ex) {
                        return;
                    }

                    @Nullable BlockPosition position = BlockPosition.fromJson(blockObject.getAsJsonObject("position"));

                    if (position == null) {
                        return;
                    }

                    String id = entry.getKey();
                    @Nullable AbstractLandBlock landBlock = null;

                    // MAIN and MAIN_CAMP both become a MainBlock. The hologram flag is false when
                    // it is absent.
                    switch (type) {
                        case MAIN_CAMP:
                        case MAIN:
                            landBlock = MainBlock.create(container, position, blockObject.has("hologram") && blockObject.get("hologram").getAsBoolean());
                            break;
                        case RENTAL:
                            // A rental sign is only rebuilt when its area is found, either as a
                            // sub-area or as the land's default area, and that area still has a
                            // rental offer. Otherwise landBlock stays null and nothing is added.
                            @Nullable AbstractArea area = blockObject.has("area") ? container.getLandOrAreaByUniqueId(UlidValue.parse(blockObject.get("area").getAsString())) : null;

                            if (area != null) {
                                RentalOfferBase offer = area.getRentalOffer();

                                if (offer != null) {
                                    @Nullable RentSign.SignData signData = null;

                                    if (blockObject.has("sign")) {
                                        signData = RentSign.SignData.fromJson(blockObject.getAsJsonObject("sign"));
                                    }

                                    landBlock = new RentSign(id, container, position, offer, signData);
                                }
                            }

                            break;
                        case CAPTURE_FLAG:
                            landBlock = new CaptureFlagBlock(container, position);
                            break;
                        default:
                            LandsLogger.logError("Invalid land block: " + id, new IllegalArgumentException("invalid land block type: " + type.toString()));
                            return;
                    }

                    if (landBlock != null) {
                        // Goes through addLandBlock, so a block whose id collides with one already
                        // loaded is not stored.
                        container.addLandBlock(landBlock, null);
                    }
                } catch (Throwable ex) {
                    LandsLogger.logError("Failed to parse block", ex);
                }
            });
        }

        return container;
    }

    /**
     * contains uses equals, so an equal region object is not added a second time.
     */
    public void addRegion(@NotNull ChunkManager region) {
        if (!regions.contains(region)) {
            regions.add(region);
        }
    }

    public void removeRegion(@NotNull ChunkManager region) {
        regions.remove(region);
    }

    @Override
    public @NotNull
    String getStorageKey() {
        // Depends only on the world, so every container in one world shares the same storage key.
        return "containers_" + world.getUlidKey().toString();
    }

    @Override
    public @NotNull
    String getLandUuid() {
        return land.getLandUlid().toString();
    }

    @Override
    public @NotNull
    JsonElement toJson() {
        // chunks_amount and areas_amount hold the sizes of the arrays actually written. Areas
        // whose toJson returned null are not counted.
        JsonObject json = new JsonObject();
        json.addProperty("land", land.getLandUlid().toString());
        json.addProperty("world", world.getUlidKey().toString());

        JsonArray chunks = getChunksJson();
        json.add("chunks", chunks);
        json.addProperty("chunks_amount", chunks.size());

        JsonArray areas = getAreasJson();
        json.add("areas", areas);
        json.addProperty("areas_amount", areas.size());

        json.add("blocks", getLandBlocksJson());

        return json;
    }

    public final String getUniqueKey() {
        return uniqueKey;
    }

    /**
     * The new land is passed on to every current area, so the areas never point at a different
     * land than their container.
     */
    public void setLand(ClaimedLand land) {
        this.land = land;

        getAreaCollection().forEach(area -> area.setLand(land));
    }

    /**
     * Area cuboids are updated at once. Block restoring is handed to the scheduler, and whether
     * the chunk is loaded is checked only when that task runs.
     */
    public final void refreshBlocks() {
        getAreaCollection().forEach(ClaimedArea::updateCuboid);
        getLandBlocks().forEach(block -> {
            if (block.canBeRemoved()) {
                LandsLogger.getScheduler().runTask(() -> {
                    if (block.getPosition2().isChunkLoaded()) {
                        block.restoreBlocks();
                    }
                });
            }
        });
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isModified() {
        return modified;
    }

    public final Collection<ChunkManager> getRegions() {
        return regions;
    }

    /**
     * Whether this container still holds a chunk in the region of 32x32 chunks at rx, rz.
     */
    public boolean hasRegion(int rx, int rz) {
        for (LandChunkCoord chunk : getChunkValues()) {
            // The shift rounds toward negative infinity. Chunk x -1 is in region -1, chunk 31 is
            // in region 0 and chunk 32 is in region 1. Every chunk is scanned until one matches.
            if (chunk.x >> 5 == rx && chunk.z >> 5 == rz) {
                return true;
            }
        }

        return false;
    }

    public LandContainer(@NotNull ClaimedLand land, @NotNull LandWorldImpl world, boolean modified) {
        this(land, world, HashBasedTable.create(), modified);
    }

    private boolean hasNeighborChunk(int chunkX, int chunkZ) {
        return chunks.contains(chunkX + 1, chunkZ) || chunks.contains(chunkX - 1, chunkZ) || chunks.contains(chunkX, chunkZ + 1) || chunks.contains(chunkX, chunkZ - 1);
    }

    public final boolean hasLandBlockAt(@NotNull Block block) {
        // Uses the block's current material, so the result depends on findLandBlock's material
        // rule as well as on position.
        return findLandBlock(block.getType(), block.getX(), block.getY(), block.getZ()) != null;
    }

    public final boolean hasLandBlock(@NotNull Material type, int x, int y, int z) {
        return findLandBlock(type, x, y, z) != null;
    }

    @NotNull
    public final Collection<AbstractLandBlock> getLandBlocksOfType(@NotNull LandBlockType type) {
        // Returns a new list, so callers can keep it while blocks are added or removed.
        return getLandBlocks().stream()
                .filter((block) -> (block.getType() == type))
                .collect(Collectors.toList());
    }

    @Nullable
    public final MainBlock getMainBlock() {
        // Any MainBlock counts, whether it was loaded as MAIN or MAIN_CAMP. If there were several,
        // the one found first in map order is returned.
        return (MainBlock) getLandBlocks().stream().filter(block -> block instanceof MainBlock).findAny().orElse(null);
    }

    @Nullable
    public final AbstractLandBlock getLandBlockAt(@NotNull Block block) {
        return findLandBlock(block.getType(), block.getX(), block.getY(), block.getZ());
    }

    @NotNull
    public final Collection<AbstractLandBlock> getLandBlocksAt(@Nullable LandBlockType type, int x, int z, boolean ignoreChunkCheck) {
        if (!(ignoreChunkCheck || chunks.contains(x, z))) {
            return Collections.emptyList();
        }

        Collection<AbstractLandBlock> collection = new ArrayList<>();

        for (AbstractLandBlock block : getLandBlocks()) {
            if (type != null && type != block.getType()) {
                continue;
            }

            if (block.isInChunk(x, z)) {
                collection.add(block);
            }
        }

        return collection;
    }

    @NotNull
    public final Collection<AbstractLandBlock> getLandBlocksAt(int x, int z, boolean ignoreChunkCheck) {
        return getLandBlocksAt(null, x, z, ignoreChunkCheck);
    }

    @Nullable
    public AbstractLandBlock getLandBlockById(String id) {
        return landBlocks.get(ConfigUtil.toKey(id));
    }

    @Nullable
    public AbstractLandBlock findLandBlock(@Nullable Material type, int x, int y, int z) {
        if (y < minY || y > maxY) {
            return null;
        }

        // The search only goes on when AbstractLandBlock.isIgnoredMaterial returns true for the
        // material. For any other material the result is null.
        if (!AbstractLandBlock.isIgnoredMaterial(type)) {
            return null;
        }

        for (AbstractLandBlock block : getLandBlocks()) {
            if (block.containsBlock(x, y, z)) {
                return block;
            }
        }

        return null;
    }

    public @NotNull
    Collection<AbstractLandBlock> getLandBlocks() {
        return landBlocks.values();
    }

    public final void addLandBlock(@NotNull AbstractLandBlock landBlock, @Nullable Runnable runnable) {
        // Blocks are keyed by ConfigUtil.toKey of their id. The block is stored, and the runnable
        // runs, only when no other block is found under that key (a block refreshing itself is
        // placed again).
        @Nullable AbstractLandBlock alreadyExists = getLandBlockById(landBlock.getId());

        Runnable create = () -> {
            landBlocks.put(ConfigUtil.toKey(landBlock.getId()), landBlock);

            if (runnable != null) {
                runnable.run();
            }
        };

        // If another object is stored under the key with an id that differs but normalises to the
        // same key, that block is removed at once. The new block is still not stored here and the
        // runnable does not run. If the stored block has the identical id, nothing happens at all.
        if (alreadyExists != null && alreadyExists != landBlock) {

            if (!alreadyExists.getId().equals(landBlock.getId())) {
                alreadyExists.removeInstantly();
            }
        } else {
            create.run();
        }
    }

    public final @Nullable AbstractLandBlock removeLandBlock(@NotNull AbstractLandBlock landBlock) {
        // Removes whatever block is stored under the normalised key, which can be another object
        // with an equivalent id. The removed block is returned, or null when the key was empty.
        return landBlocks.remove(ConfigUtil.toKey(landBlock.getId()));
    }

    /**
     * chunkX and chunkZ are chunk coordinates. Every block that reports being in that chunk is
     * restored.
     */
    public final void updateBlocksInChunk(int chunkX, int chunkZ) {
        Collection<AbstractLandBlock> landBlocks = getLandBlocks();

        if (!landBlocks.isEmpty()) {
            landBlocks.forEach(landBlock -> {
                if (landBlock.isInChunk(chunkX, chunkZ)) {
                    landBlock.restoreBlocks();
                }
            });
        }
    }

    public LandContainer(@NotNull ClaimedLand land, @NotNull LandWorldImpl world, @NotNull HashBasedTable<Integer, Integer, LandChunkCoord> chunks, boolean modified) {
        this.land = land;
        this.world = world;
        this.chunks = chunks;
        this.modified = modified;
        this.uniqueKey = LandsLogger.getInstance().getServerName();

        // A LAND-type land takes the world's own heights. Any other type gets the fixed range -64
        // to 319. Because minY and maxY start at 0 and no areas exist yet, this first call always
        // ends with exactly these bounds.
        if (land.landType == LandType.LAND) {
            setYLevels(world.minY, world.maxY);
        } else {
            setYLevels(-64, 319);
        }

        // Done last so the land only sees this container after its bounds and key are set.
        land.addContainer(this);
    }

    @NotNull
    public JsonArray getAreasJson() {
        // Areas whose toJson returns null are left out of the array.
        JsonArray json = new JsonArray();

        getAreaCollection().forEach(area -> {
            JsonObject serialize = area.toJson();

            if (serialize != null) {
                json.add(serialize);
            }
        });

        return json;
    }

    @Deprecated
    @NotNull
    public JsonObject getAreasJsonObject() {
        // Keyed by each area's numeric id as a string. Areas serialising to null are skipped, as
        // in getAreasJson.
        JsonObject json = new JsonObject();

        getAreaCollection().forEach(area -> {
                    JsonObject serialize = area.toJson();

                    if (serialize != null) {
                        json.add(String.valueOf(area.getId()), serialize);
                    }
                }
        );

        return json;
    }

    /**
     * Returns true when removing removeChunks would leave the rest connected. It is true at once
     * when every chunk is removed or the container holds two chunks or fewer. Otherwise
     * removeChunks must not be empty, as its first element is read.
     */
    public boolean checkSplit(@NotNull Collection<LandChunkCoord> removeChunks, @Nullable LandPlayerBase cause) {
        if (removeChunks.size() == chunks.size() || getChunkAmount() <= 2) {
            return true;
        }

        List<Collection<LandChunkCoord>> groups = groupChunkLists(getChunkValues());

        // Only the group holding this first chunk is checked. Chunks to remove in other groups do
        // not affect the answer.
        LandChunkCoord first = removeChunks.iterator().next();

        for (Collection<LandChunkCoord> group : groups) {
            if (!group.contains(first)) {
                continue;
            }

            Collection<LandChunkCoord> copy = group.stream().filter(chunk -> !removeChunks.contains(chunk)).collect(Collectors.toList());

            // The whole group is being removed, so nothing is left to split.
            if (copy.isEmpty()) {
                return true;
            }

            // The remaining chunks of that group are grouped again. More than one result means the
            // removal cuts the group apart. The groups are then shown to the cause, if given, and
            // false is returned.
            List<Collection<LandChunkCoord>> subgroups = groupChunkLists(copy);

            // A split was found.
            if (subgroups.size() > 1) {
                if (cause != null) {
                    new SimpleVisualization(cause, subgroups);
                }
                return false;
            }

            // No split here, sub group is only consisting of one group.
            return true;
        }

        return true;
    }

    public JsonArray getChunksJson() {
        JsonArray json = new JsonArray();

        // Iterates over a copy of the chunk values, so chunks changing meanwhile do not disturb
        // the loop.
        new ArrayList<>(getChunkValues()).forEach((chunk) -> {
            json.add(chunk.toKey());
        });

        return json;
    }

    /**
     * Completes with false at once when the database has no world record for this world. Otherwise
     * all checks and changes run later on the shared executor, and the returned future is
     * completed from there.
     */
    public CompletableFuture<Boolean> claimChunk(@Nullable LandPlayer player, int chunkX, int chunkZ, boolean initial, boolean event, boolean newChunk, @Nullable Runnable runnable) {
        LandWorldImpl worldContainer = Lands.getPlugin().getDatabase().getLandWorld(getWorldInternal().getWorld());

        if (worldContainer == null) {
            return CompletableFuture.completedFuture(false);
        }

        CompletableFuture<Boolean> future = new CompletableFuture<>();
        CompletableFuture.runAsync(() -> {
            LandContainer container = world.getChunk(chunkX, chunkZ);

            // A chunk held by a container that is not equal to this one cannot be claimed.
            if (container != null && !container.equals(this)) {
                future.complete(false);
            } else {
                // When the pre-claim event call returns true, nothing is registered and the result
                // is false.
                if (event && EventManager.call(new ChunkPreClaimEvent(land, player, world, chunkX, chunkZ))) {
                    future.complete(false);
                    return;
                }

                boolean valid = false;

                // A chunk this container already holds completes with false, and no post-claim
                // event is fired.
                if (!chunks.contains(chunkX, chunkZ)) {
                    LandChunkCoord.createAndRegister(this, chunkX, chunkZ, System.currentTimeMillis(), initial);
                    valid = true;
                }

                if (valid) {
                    if (newChunk) {
                        // The world-side registration and the runnable run on the scheduler. The
                        // future below may complete with true before that task has run.
                        LandsLogger.getScheduler().runTask(() -> worldContainer.addChunk(this, chunkX, chunkZ, true, runnable));
                    }

                    if (event) {
                        // Fired from the executor thread, after the chunk is registered here.
                        ChunkPostClaimEvent e = new ChunkPostClaimEvent(player, land, worldContainer, chunkX, chunkZ);
                        EventManager.call(e);
                    }

                    land.refreshCache();

                    setSaveChange();
                    future.complete(true);
                } else {
                    future.complete(false);
                }
            }
        }, executor);

        return future;
    }

    @NotNull
    public final Set<ChunkCoordinate> getChunkCoordinates() {
        // Despite the set's type, each entry is a region coordinate: the chunk x and z shifted
        // right by 5.
        Set<ChunkCoordinate> coordinates = new HashSet<>();

        for (LandChunkCoord chunk : getChunkValues()) {
            coordinates.add(new ChunkCoordinate(chunk.x >> 5, chunk.z >> 5));
        }

        return coordinates;
    }

    /**
     * Splits the given chunks into polygons, one MapArea for each traced area. Empty input gives
     * an empty list. In each pass, the first chunk still found in style starts an area traced from
     * it. Chunks inside that area join its polygon, and all others go to leftOver for the next
     * pass. Passes continue until nothing is left over.
     */
    public List<MapArea> buildMapAreas(@NotNull Collection<LandChunkCoord> chunks) {
        List<MapArea> output = new ArrayList<>();
        LinkedList<LandChunkCoord> list = null;

        WebMapIntegration.MapStyle style = new WebMapIntegration.MapStyle();

        for (LandChunkCoord chunkCoord : chunks) {
            style.addPoint(chunkCoord.getX(), chunkCoord.getZ());

            if (list == null) {
                list = new LinkedList<>();
            }

            list.addLast(chunkCoord);
        }

        while (list != null) {
            LinkedList<LandChunkCoord> leftOver = null;
            LinkedList<LandChunkCoord> polygonList = null;
            WebMapIntegration.MapStyle area = null;

            int startX = Integer.MAX_VALUE;
            int startZ = Integer.MAX_VALUE;
            for (LandChunkCoord chunk : list) {
                int chunkX = chunk.getX();
                int chunkZ = chunk.getZ();

                if (area == null && style.contains(chunkX, chunkZ)) {
                    // New Area
                    area = new WebMapIntegration.MapStyle();
                    polygonList = new LinkedList<>();

                    WebMapIntegration.traceArea(style, area, chunkX, chunkZ);

                    polygonList.add(chunk);

                    // The start point is the chunk with the smallest x, and among those the
                    // smallest z. For chunks met in the order (2,0), (1,1), (1,0), the start moves
                    // from (2,0) to (1,1) and then to (1,0).
                    startX = chunkX;
                    startZ = chunkZ;
                } else if (area != null && area.contains(chunkX, chunkZ)) {
                    // Add to current polygon list.
                    polygonList.add(chunk);

                    if (chunkX < startX) {
                        startX = chunkX;
                        startZ = chunkZ;
                    } else if (chunkX == startX && chunkZ < startZ) {
                        startZ = chunkZ;
                    }
                } else {
                    // Leftover to process into other polygon still.
                    if (leftOver == null) {
                        leftOver = new LinkedList<>();
                    }

                    leftOver.add(chunk);
                }
            }

            list = leftOver;

            if (area != null) {
                output.add(new MapArea(area, polygonList, startX, startZ));
            }
        }

        return output;
    }

    @Override
    public @NotNull
    CompletableFuture<Void> publishToRedis() {
        // Handles each area's change only after the publish has completed. Old and new are passed
        // as the same area object.
        return Lands.getPlugin().getRedis().publish(EventKey.LAND_CONTAINER_UPDATED, new WorldContainerData(this))
                .thenRun(() -> getAreaCollection().forEach(area -> AreaChangeHandler.handleChange(area, area)));
    }

    @Override
    public @NotNull
    CompletableFuture<Void> saveAndPublishToRedis() {
        // When the land has unsaved changes, they are saved and published first. Only after that
        // is the container saved and published, so each step waits for the one before it.
        if (land.hasSaveChange()) {
            return land.save().thenCompose(v -> land.publishToRedis()).thenCompose(v -> save()).thenCompose(v -> publishToRedis());
        } else {
            return save().thenCompose(v -> publishToRedis());
        }
    }

    @Override
    public int compareToSave(@NotNull ChangeSaveable changeSaveable) {
        // Ascending order puts the container with the older last save first.
        return Long.compare(getLastChangeSave(), changeSaveable.getLastChangeSave());
    }

    @Override
    public CompletableFuture<Void> delete() {
        // Deletes as an admin land deletion, with events, removing the record from the database
        // and publishing the deletion. The boolean result is dropped.
        return deleteContainer(null, DeleteReason.ADMIN, ChunkDeleteEvent.UnclaimType.LAND_DELETION, true, NodeType.SENDER, true).thenRun(() -> {
        });
    }

    public CompletableFuture<Boolean> deleteContainer(@Nullable LandPlayerBase cause, @NotNull DeleteReason reason, ChunkDeleteEvent.UnclaimType type, boolean event, NodeType ifEmpty, boolean c) {
        // Areas are deleted first, from a copy, so the loop is not affected if deleting changes
        // the map.
        for (ClaimedArea area : new ArrayList<>(areas.values())) {
            area.delete(cause);
        }

        Collection<CompletableFuture<LandChunkCoord>> futures = new ArrayList<>();

        // Each chunk's unclaim is queued on the shared executor, so they run one by one. A
        // cancelled delete event keeps that chunk.
        new ArrayList<>(getChunkValues()).forEach((chunk) -> {
            futures.add(unclaimChunk(cause, reason, type, chunk.x, chunk.z, event));
        });

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply((v) -> {
            // The container is only dropped when no chunk and no area is left. The database delete
            // and its publish run only when ifEmpty is SENDER, and the publish also needs c.
            // land.removeContainer runs in either case.
            if (!hasContent()) {
                if (ifEmpty == NodeType.SENDER) {
                    Lands.getPlugin().getDatabase().deleteContainerAsync(world.getName(), world.getUlidKey(), land.getLandUlid(), land.getId()).thenRun(() -> {
                        if (c) {
                            Lands.getPlugin().getRedis().publish(EventKey.LAND_CONTAINER_DELETED, new ChunkUnclaimData(this, cause == null ? null : cause.getUUID(), reason, type));
                        }
                    });
                }

                land.removeContainer(this);

                return true;
            }

            return false;
        }).exceptionally(t -> {
            LandsLogger.logError("Failed to delete container", t);
            return null;
        });
    }

    @Deprecated
    @Nullable
    public ClaimedArea getAreaById(int id) {
        // A linear search by numeric id. The first match in map order wins.
        for (ClaimedArea area : getAreaCollection()) {
            if (area.getId() == id) {
                return area;
            }
        }

        return null;
    }

    @Nullable
    public ClaimedArea getAreaByName(String name) {
        // The name is normalised the same way addArea stores it.
        return areas.get(ConfigUtil.toKey(name));
    }

    @Nullable
    public ClaimedArea getAreaByUniqueId(@NotNull UlidValue uniqueId) {
        for (ClaimedArea area : getAreaCollection()) {
            if (area.getAreaUlid().equals(uniqueId)) {
                return area;
            }
        }

        return null;
    }

    @Nullable
    public AbstractArea getLandOrAreaByUniqueId(@NotNull UlidValue uniqueId) {
        // Sub-areas are checked first, then the land's default area. null means neither has this
        // id.
        @Nullable ClaimedArea area = getAreaByUniqueId(uniqueId);

        if (area != null) {
            return area;
        }

        DefaultArea defaultArea = land.defaultArea();

        if (defaultArea.getAreaUlid().equals(uniqueId)) {
            return defaultArea;
        }

        return null;
    }

    public AbstractArea getAreaAt(Location location) {
        return getAreaAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Nullable
    public AbstractArea getAreaAt(int x, int y, int z) {
        // Inside the vertical range, the first area in map order whose cuboid contains the point
        // is returned. If none does, the land's default area is returned. Areas without a cuboid
        // are skipped. Outside the range the result is null.
        if (y >= minY && y <= maxY) {
            for (ClaimedArea area : getAreaCollection()) {
                Cuboid cuboid = area.getCuboid();

                if (cuboid != null) {
                    if (cuboid.contains(x, y, z)) {
                        return area;
                    }
                }
            }

            return land.defaultArea();
        }

        return null;
    }

    @Override
    public @NotNull
    Collection<? extends LandArea> getAreas() {
        return areas.values();
    }

    public @NotNull
    Optional<Collection<ClaimedArea>> findAreas(@NotNull Cuboid cuboid, boolean checkY) {
        Collection<ClaimedArea> output = null;

        for (ClaimedArea area : getAreaCollection()) {
            if (area.getCuboid() != null && area.getCuboid().touches(cuboid, checkY)) {

                if (output == null) {
                    output = new ArrayList<>();
                }

                if (!output.contains(area)) {
                    output.add(area);
                }
            }
        }

        return Optional.ofNullable(output);
    }

    public Collection<ClaimedArea> getAreaCollection() {
        return areas.values();
    }

    public long getSizeEstimate() {
        // The block count of a single chunk column. For minY -64 and maxY 319 it is 16 * 16 * (319
        // + 64) = 98048. It does not depend on how many chunks are claimed.
        return 16L * 16 * (maxY + Math.abs(minY));
    }

    @Nullable
    public LandChunkCoord getChunk(int chunkX, int chunkZ) {
        // null when this container does not hold that chunk.
        return chunks.get(chunkX, chunkZ);
    }

    public Collection<? extends me.selsarel.lands.api.blockworks.ChunkCoordinate> getChunkList() {
        return chunks.values();
    }

    @Override
    public @NotNull
    Collection<? extends me.selsarel.lands.api.blockworks.ChunkCoordinate> getChunks() {
        return chunks.values();
    }

    @NotNull
    public Collection<LandChunkCoord> getChunkValues() {
        // A live view of the table's values. Callers that change chunks while looping copy it
        // first, as getChunksJson and deleteContainer do.
        return chunks.values();
    }

    public List<Collection<LandChunkCoord>> groupChunkLists(@NotNull Collection<LandChunkCoord> list) {
        // One collection of chunks for each MapArea that buildMapAreas produces, in the same
        // order.
        List<Collection<LandChunkCoord>> output = new ArrayList<>();

        for (MapArea area : buildMapAreas(list)) {
            output.add(area.parts);
        }

        return output;
    }

    /**
     * Walks around each polygon's outer edge and records its corner points in chunk units. With a
     * target, only the area containing it is returned.
     */
    public Collection<MapArea> getOutline(@Nullable ChunkCoordinate target) {
        Collection<MapArea> sets = buildMapAreas(getChunkValues());

        for (MapArea area : sets) {
            // getOutline uses index and priority as the x and z where the edge walk starts.
            int startX = area.index;
            int startZ = area.priority;

            int x = area.index;
            int z = area.priority;

            WebMapIntegration.Direction dir = WebMapIntegration.Direction.XPLUS;

            // first point is the start
            List<int[]> list = new ArrayList<>();
            list.add(new int[]{x, z});

            // The walk starts heading XPLUS and turns at each edge, adding a corner at every turn.
            // It stops when it is back at the start heading ZMINUS. If area.style held only (0,0),
            // the corners would be (0,0), (1,0), (1,1) and (0,1), and the walk would then stop at
            // (0,0).
            do {
                if (x == startX && z == startZ && dir == WebMapIntegration.Direction.ZMINUS) {
                    break;
                }

                switch (dir) {
                    case XPLUS:
                        if (!area.style.contains(x + 1, z)) {
                            dir = WebMapIntegration.Direction.ZPLUS;
                            list.add(new int[]{x + 1, z});
                        } else if (!area.style.contains(x + 1, z - 1)) {
                            x += 1;
                            break;
                        } else {
                            dir = WebMapIntegration.Direction.ZMINUS;
                            list.add(new int[]{x + 1, z});
                            x += 1;
                            z -= 1;
                        }

                        break;
                    case ZPLUS:

                        if (!area.style.contains(x, z + 1)) {
                            dir = WebMapIntegration.Direction.XMINUS;
                            list.add(new int[]{x + 1, z + 1});
                        } else if (!area.style.contains(x + 1, z + 1)) {
                            z += 1;
                            break;
                        } else {
                            dir = WebMapIntegration.Direction.XPLUS;
                            list.add(new int[]{x + 1, z + 1});

                            x += 1;
                            z += 1;
                        }

                        break;
                    case XMINUS:

                        if (!area.style.contains(x - 1, z)) {
                            dir = WebMapIntegration.Direction.ZMINUS;
                            list.add(new int[]{x, z + 1});
                        } else if (!(area.style.contains(x - 1, z + 1))) {
                            x -= 1;
                            break;
                        } else {
                            dir = WebMapIntegration.Direction.ZPLUS;
                            list.add(new int[]{x, z + 1});
                            x -= 1;
                            z += 1;
                        }

                        break;
                    case ZMINUS:

                        if (!area.style.contains(x, z - 1)) {
                            dir = WebMapIntegration.Direction.XPLUS;
                            list.add(new int[]{x, z});
                        } else if (!area.style.contains(x - 1, z - 1)) {
                            z -= 1;
                            break;
                        } else {
                            dir = WebMapIntegration.Direction.XMINUS;
                            list.add(new int[]{x, z});
                            x -= 1;
                            z -= 1;
                        }

                        break;
                }
            } while (true);

            // The recorded corners are copied into parallel x and z arrays for setPoints.
            int[] xIndexes = new int[list.size()];
            int[] zIndexes = new int[xIndexes.length];

            for (int i = 0; i < xIndexes.length; i++) {
                int[] element = list.get(i);

                xIndexes[i] = element[0];
                zIndexes[i] = element[1];
            }

            area.setPoints(xIndexes, zIndexes);

            // With a target, only the first group whose polygon contains it is returned, and none
            // when no group does. Groups after it get no points set.
            if (target != null) {
                if (area.getPolygon().contains(target.x, target.z)) {
                    return Collections.singletonList(area);
                }
            }
        }

        // Without a target, every area is returned with its points set. With a target that no
        // polygon contains, the result is empty.
        return target == null ? sets : Collections.emptyList();
    }

    public @NotNull
    ClaimedLand getLandData() {
        return land;
    }

    public Collection<? extends LandArea> getAreaValues() {
        return areas.values();
    }

    public @NotNull
    LandWorldImpl getWorldInternal() {
        return world;
    }

    @Override
    public long getLastChangeSave() {
        return lastChangeSaveTime;
    }

    @Override
    public int getMaxY() {
        return maxY;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    public @NotNull
    String getWorldName() {
        return world.getName();
    }

    public LandChunkCoord[] getNeighbors(int chunkX, int chunkZ) {
        // The entries are for x-1, x+1, z-1 and z+1 in that order. An entry is null where the
        // chunk is not claimed.
        return new LandChunkCoord[]{getChunk(chunkX - 1, chunkZ), getChunk(chunkX + 1, chunkZ), getChunk(chunkX, chunkZ - 1), getChunk(chunkX, chunkZ + 1)};
    }

    public int getChunkCount(boolean filterFree) {
        if (!filterFree) {
            return getChunkAmount();
        }

        // With filterFree, only chunks whose isWasFree is false are counted.
        return (int) chunks.values().stream().filter(chunk -> !chunk.isWasFree()).count();
    }

    /**
     * Same as {@link #getChunkCount(boolean)}, the name its other callers use.
     */
    public int countChunks(boolean filterFree) {
        return getChunkCount(filterFree);
    }

    public int getChunkAmount() {
        return chunks.size();
    }

    @Override
    public @NotNull
    LandWorld getWorld() {
        return world;
    }

    public int getMaxYLevel() {
        return maxY;
    }

    public int getMinYLevel() {
        return minY;
    }

    public boolean hasAreas() {
        return !areas.isEmpty();
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return chunks.contains(x, z);
    }

    public boolean isChunkPresent(int x, int y, int z) {
        // y plays no part; only the chunk column is checked.
        return chunks.contains(x, z);
    }

    public boolean hasChunks() {
        return !chunks.isEmpty();
    }

    public boolean hasContent() {
        // An area alone is enough for the container to count as having content, even with no
        // chunks.
        return hasChunks() || hasAreas();
    }

    @Override
    public boolean hasSaveChange() {
        return saveChange.get();
    }

    public void addArea(@NotNull ClaimedArea area, boolean saveChange) {
        // putIfAbsent never replaces an area already stored under the key. The save flag is set
        // unless that same area, by equals, was already there. When a different area holds the
        // key, the new one is not stored, but the flag is still set.
        if (!area.equals(areas.putIfAbsent(ConfigUtil.toKey(area.getName()), area))) {
            if (saveChange) {
                setSaveChange();
            }
        }
    }

    private void registerRegion(@NotNull LandChunkCoord chunk) {
        // The region is found in the world or created and stored there, and this container is then
        // registered with it.
        final int regX = chunk.x >> 5;
        final int regZ = chunk.z >> 5;

        ChunkManager region = world.findRegionData(regX, regZ);

        if (region == null) {
            region = new ChunkManager(world, regX, regZ);
            world.putRegionData(region);
        }

        region.registerLand(this);
    }

    public void addChunk(@NotNull LandChunkCoord chunk) {
        final int chunkX = chunk.getX();
        final int chunkZ = chunk.getZ();

        // Replaces any chunk already stored at the same x and z.
        chunks.put(chunkX, chunkZ, chunk);
        registerRegion(chunk);
    }

    public boolean isEdgeChunk(int chunkX, int chunkZ) {
        // True when any of the four side neighbours is unclaimed. The chunk itself does not have
        // to be claimed.
        return !(hasChunk(chunkX - 1, chunkZ) && hasChunk(chunkX + 1, chunkZ) && hasChunk(chunkX, chunkZ - 1) && hasChunk(chunkX, chunkZ + 1));
    }

    public boolean canMergeWith(@NotNull LandContainer container) {
        // True when the other container is empty. Otherwise both chunk sets together must form
        // fewer than two groups.
        Collection<LandChunkCoord> containerChunks = new ArrayList<>(container.getChunkValues());

        if (containerChunks.isEmpty()) {
            return true;
        }

        containerChunks.addAll(getChunkValues());

        return groupChunkLists(containerChunks).size() < 2;
    }

    @Override
    public boolean isInYLevel(int y) {
        return y >= minY && y <= maxY;
    }

    @Override
    public String toString() {
        return "Container{land=" + land.toString() + ",world=" + world.getName() + "}";
    }

    public boolean removeArea(@NotNull ClaimedArea area, boolean saveChange) {
        // Removes whatever area is stored under the normalised name, which may be another object
        // with an equivalent name. It is unloaded, the save flag is set if asked, and the change
        // handler is then told the area is gone. Returns false when nothing is stored under that
        // key.
        @Nullable ClaimedArea removed = areas.remove(ConfigUtil.toKey(area.getName()));

        if (removed != null) {
            removed.unload((LandPlayerBase) null, true, false);

            if (saveChange) {
                setSaveChange();
            }

            AreaChangeHandler.handleChange(removed, null);
            return true;
        }

        return false;
    }

    @Override
    public final CompletableFuture<Void> save() {
        // Saves only this container, through the database's world batch method. onSaved then
        // clears the flag and records the time.
        return Lands.getPlugin().getDatabase().saveChunksAsync(this.world, Collections.singleton(this)).thenRun(this::onSaved);
    }

    public final void onSaved() {
        setChangeSaveTime();
    }

    @Override
    public boolean forceSaveOnShutdown() {
        // True as soon as any area asks for a save on shutdown.
        for (ClaimedArea area : getAreaCollection()) {
            if (area.forceSaveOnShutdown()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean exists() {
        // True only when the land's current container for this world is this very object, compared
        // by identity hash code.
        return System.identityHashCode(this) == System.identityHashCode(land.getContainer(world.getWorld(), false));
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal containers have equal hash codes.
        return Objects.hash(land, world);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof LandContainer)) {
            return false;
        } else {
            LandContainer other = (LandContainer) object;
            return other.land.equals(land) && other.world.equals(world);
        }
    }

    @Override
    public void setChangeSaveTime() {
        saveChange.set(false);
        lastChangeSaveTime = System.currentTimeMillis();
    }

    @Override
    public void setSaveChange() {
        saveChange.set(true);
    }

    public void setYLevels(int minY, int ymax) {
        // When the new range covers the old one, only areas matching the world height get their
        // cuboid's y stretched to the new bounds. When the new range is narrower on either side,
        // the bounds are stored first and every area's cuboid is updated. Going from -64..319 to
        // 0..255 takes the update path; going to -128..400 takes the stretch path.
        boolean recalculate = !(minY <= this.minY && ymax >= this.maxY);

        if (recalculate) {
            this.minY = minY;
            this.maxY = ymax;

            getAreaCollection().forEach(ClaimedArea::updateCuboid);
        } else {
            getAreaCollection().forEach((a) -> {
                if (a.matchesWorldHeight()) {
                    assert a.getCuboid() != null;
                    a.getCuboid().setY(minY, ymax);
                }
            });

            this.minY = minY;
            this.maxY = ymax;
        }
    }

    @NotNull
    public JsonObject getLandBlocksJson() {
        JsonObject json = new JsonObject();

        // Keys are the normalised ids the blocks are stored under.
        landBlocks.forEach((key, block) -> {
            json.add(key, block.toJson());
        });

        return json;
    }

    @Deprecated
    public JsonObject toLegacyJson() {
        // Holds only chunks and areas, with areas keyed by numeric id; blocks are not included.
        JsonObject json = new JsonObject();

        json.add("chunks", getChunksJson());
        json.add("areas", getAreasJsonObject());

        return json;
    }

    /**
     * Runs later on the shared executor. The future holds the removed chunk, or null when the
     * delete event call returned true or the chunk was not claimed here.
     */
    public CompletableFuture<LandChunkCoord> unclaimChunk(@Nullable LandPlayer cause, @NotNull DeleteReason reason, ChunkDeleteEvent.UnclaimType type, int x, int z, boolean event) {
        CompletableFuture<LandChunkCoord> future = new CompletableFuture<>();
        CompletableFuture.runAsync(() -> {
            if (event) {
                ChunkDeleteEvent e = new ChunkDeleteEvent(cause, reason, type, world.getWorld(), land, x, z);

                if (EventManager.call(e)) {
                    future.complete(null);
                    return;
                }
            }

            LandChunkCoord removed = chunks.remove(x, z);

            if (removed != null) {
                // The chunk is removed from the table before hasRegion runs below, so it is not
                // counted toward its own region.
                removed.unload(cause, true);
                UnloadedPosition spawn = land.getSpawnPosition();

                // check if spawn was in chunk, then remove spawn.
                if (spawn != null && spawn.getChunkX() == x && spawn.getChunkZ() == z) {
                    SetSpawnCommand.removeSpawn(land, cause);
                }

                final int regX = x >> 5;
                final int regZ = z >> 5;

                // The region is only told to drop this land when this container no longer has a
                // chunk in that region.
                if (!this.hasRegion(regX, regZ)) {
                    ChunkManager data = world.findRegionData(regX, regZ);

                    if (data != null) {
                        data.removeLandAndSave(land, this, true);
                    }
                }

                // The land's cache is refreshed and the flag set only when a chunk was really
                // removed.
                land.refreshCache();
                setSaveChange();

                future.complete(removed);
            } else {
                future.complete(null);
            }
        }, executor);

        return future;
    }

    /**
     * Tasks queued here by other code wait behind pending claims and unclaims, and those wait
     * behind them.
     */
    public static Executor getExecutor() {
        return executor;
    }

    @Override
    @NotNull
    public Land getLand() {
        return getLandData();
    }

    @Override
    public @Nullable
    LandBlock getLandBlock(@Nullable Material material, int x, int y, int z) {
        return findLandBlock(material, x, y, z);
    }

    /**
     * Returns a claimed neighbour of the given chunk that has no other claimed neighbour, so it
     * would be cut off if the given chunk went. The result is null with two chunks or fewer. For
     * chunks (0,0), (1,0), (2,0) and (0,1) with (1,0) ignored, (0,0) still touches (0,1), but
     * (2,0) touches nothing else and is returned.
     */
    @Nullable
    public LandChunkCoord getRemovableChunk(int ignoreChunkX, int ignoreChunkZ) {
        if (getChunkAmount() <= 2) {
            return null;
        }

        for (LandChunkCoord chunk : getNeighbors(ignoreChunkX, ignoreChunkZ)) {
            if (chunk != null) {
                boolean hasNeighbor = false;

                for (LandChunkCoord neighbor : getNeighbors(chunk.getX(), chunk.getZ())) {
                    if (neighbor != null) {
                        if (neighbor.getX() != ignoreChunkX || neighbor.getZ() != ignoreChunkZ) {
                            hasNeighbor = true;
                            break;
                        }
                    }
                }

                if (!hasNeighbor) {
                    return chunk;
                }
            }
        }

        return null;
    }
}
