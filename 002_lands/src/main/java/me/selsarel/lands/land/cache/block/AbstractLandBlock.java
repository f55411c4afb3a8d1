/*
 * Base for a structure made of several blocks placed in the world for a land container. Subclasses
 * supply the parts, the center, the center material, the hologram text and its anchor location.
 * This class builds the parts one by one through the location-bound scheduler and tears them down
 * highest first. It repairs or removes the structure when a part or the center no longer matches,
 * checks that every part lies in the owning container's chunks, and refreshes a hologram keyed by
 * land and block id. The state shared across these paths is the active flag during rebuilds, the
 * block cached once place succeeds, and the check timestamp read by checkStale.
 */
package me.selsarel.lands.land.cache.block;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.common.hook.hologram.HologramHandler;
import me.selsarel.lands.core.network.ServerFilter;
import me.selsarel.lands.core.platform.ServerType;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.framework.utils.Checks;
import me.selsarel.lands.api.framework.utils.StringUtils;
import me.selsarel.lands.api.land.Container;
import me.selsarel.lands.api.land.block.LandBlock;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractLandBlock implements LandBlock {
    /**
     * Shared by all instances and filled by the BlockPart constructor with every non-air part
     * material created so far.
     */
    public static final Set<Material> ignoredMaterials = new HashSet<>();
    /**
     * Measured in seconds, because checkStale compares it with secondsSince.
     */
    protected static final long CHECK_INTERVAL = 30L;

    /**
     * Epoch milliseconds of the last hologram refresh. Zero marks the block as never checked.
     */
    protected long lastCheckTime;
    @NotNull
    protected final LandContainer container;
    @NotNull
    protected final BlockPosition position;

    protected void resetLastCheck() {
        lastCheckTime = 0L;
    }

    /**
     * Starts null, so cacheBlockPositions must run before containsBlock or isInChunk are used.
     */
    private Set<BlockPosition> blockPositions;
    @NotNull
    protected final String blockId;
    /**
     * False while a rebuild started by removeDelayed is still placing parts.
     */
    private boolean active = true;
    /**
     * Set only by place, once the center block holds the expected material.
     */
    private Block cachedBlock;

    @Override
    public String toString() {
        return "LandBlock{id=" + blockId + ",type=" + getType().toString() + ",container=" + container.toString()
                + ",position=" + position.toString() + "}";
    }

    @Override
    @NotNull
    public String getId() {
        return blockId;
    }

    public AbstractLandBlock(@NotNull String id, @NotNull LandContainer container, @NotNull BlockPosition position) {
        Checks.requireNonNull(position, "position");
        Checks.requireNonNull(container, "container");
        // The id is stored lower-cased, so the hologram key and recipe key always use the
        // lower-case form.
        this.blockId = StringUtils.toLowerCase(id);
        this.position = position;
        this.container = container;
    }

    protected final void cacheBlockPositions() {
        blockPositions = getBlockParts().stream().map(x -> x.position).collect(Collectors.toSet());
    }

    @NotNull
    public LandContainer getLandContainer() {
        return container;
    }

    /**
     * Maps the stored anchor position to the center block that carries the structure's own
     * material.
     */
    protected abstract BlockPosition computeCenter(@NotNull BlockPosition position);

    @Override
    @NotNull
    public final BlockPosition getCenter() {
        return computeCenter(position);
    }

    /**
     * A null result means saveData shows no hologram.
     */
    @Nullable
    protected abstract List<String> getLines();

    public boolean isActive() {
        return active;
    }

    /**
     * The shift by 4 turns block coordinates into chunk coordinates and floors negative values, so
     * x=33 gives chunk 2 and x=-17 gives chunk -2.
     */
    public final boolean isChunkLoaded2() {
        return LandsLogger.getServerFilter().isChunkLoaded(position.getWorld(), position.getX() >> 4, position.getZ() >> 4);
    }

    public boolean isWorldEnabled() {
        return ServerFilter.isCurrentServer(container.getUniqueKey());
    }

    /**
     * Refreshes the hologram when more than 30 seconds have passed since the last refresh. It
     * returns false in every case.
     */
    public boolean checkStale() {
        if (TimeFormatter.secondsSince(lastCheckTime) > CHECK_INTERVAL) {
            saveData();
        }

        return false;
    }

    /**
     * Fails when the world has no land data, when the block's container belongs to another land,
     * or when any part sits in a chunk mapped to a different container. The loop variable shadows
     * the field, hence this.container.
     */
    public final boolean isValidFor(ClaimedLand land) {
        LandWorldImpl landWorld = Lands.getPlugin().getDatabase().getLandWorld(position.getWorld());
        if (landWorld == null) return false;

        //main container needs to match land
        if (!container.getLandData().equals(land)) {
            return false;
        }

        for (BlockPart part : getBlockParts()) {
            LandContainer container = landWorld.getChunk(part.position.x >> 4, part.position.z >> 4);

            //each part's chunk needs to belong to this container
            if (!this.container.equals(container)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Every part must be non-solid and must not already hold a land block of that part's material.
     */
    public final boolean isUnobstructed() {
        for (BlockPart part : getBlockParts()) {
            if (part.position.getBlock().getType().isSolid() || container.hasLandBlock(part.material, part.position.x, part.position.y, part.position.z)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same check as isUnobstructed, except that a solid block exactly at (x, y, z) is allowed.
     */
    public final boolean isPositionFree(int x, int y, int z) {
        for (BlockPart part : getBlockParts()) {
            if ((part.position.getBlock().getType().isSolid() && (part.position.x != x || part.position.y != y || part.position.z != z)) || container.hasLandBlock(part.material, part.position.x, part.position.y, part.position.z)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The timestamp is updated before the provider check, so checkStale waits a full interval even
     * when no hologram is shown. The hologram sits above getLocation by the provider's computed
     * height for the lines.
     */
    public void saveData() {
        lastCheckTime = System.currentTimeMillis();
        HologramHandler hologramsHandler = LandsLogger.getCore().getHologramProvider();

        if (hologramsHandler != null) {
            List<String> lines = getLines();

            if (lines != null) {
                // Chunk loading is checked inside the task, since it may have changed by the time
                // the task runs.
                LandsLogger.getScheduler().runTaskAtLocation(position.toLocation(), () -> {
                    if (position.isChunkLoaded()) {
                        hologramsHandler.show(getDataKey(), getLocation().add(0, hologramsHandler.computeHeight(lines, null), 0), lines, null);
                    }
                });
            }
        }
    }

    /**
     * Combines the land's ULID with the block id, so deleteData removes the same hologram that
     * saveData showed.
     */
    protected String getDataKey() {
        return "lands_block_" + container.getLandData().getUlid().toString() + "_" + blockId;
    }

    public abstract void onBlockBreak(BlockBreakEvent event);

    public abstract void onInteract(PlayerInteractEvent event);

    /**
     * Requires blockPositions to be filled, and always uses this block's own world.
     */
    @Override
    public boolean containsBlock(int x, int y, int z) {
        return blockPositions.contains(new BlockPosition(position.world, x, y, z));
    }

    public boolean isInChunk(int chunkX, int chunkZ) {
        for (BlockPosition position : blockPositions) {
            if ((position.x >> 4) == chunkX && (position.z >> 4) == chunkZ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the type and anchor position are written.
     */
    @NotNull
    public JsonObject toJson() {
        JsonObject data = new JsonObject();
        data.addProperty("type", getType().toString());
        data.add("position", position.toJson());
        return data;
    }

    @NotNull
    public BlockPosition getPosition2() {
        return position;
    }

    /**
     * Rebuilds the structure with 5 ticks between parts, with no callback.
     */
    public void refresh() {
        removeBlocks(null);
    }

    public final void removeBlocks(@Nullable Runnable runnable) {
        removeDelayed(runnable, 5);
    }

    /**
     * If canBeRemoved() is false nothing changes and nothing is rebuilt. Otherwise the block is
     * marked inactive and, once the container has added the block, the parts are placed and the
     * block becomes active again.
     */
    protected final void removeDelayed(@Nullable Runnable runnable, int ticks) {
        if (!canBeRemoved()) {
            return;
        }

        active = false;

        // The rebuild starts only from the container's callback after it has added this block. The
        // container is marked changed only after the last part is placed and the caller's runnable
        // has run.
        container.addLandBlock(this, () -> {
            placeWithDelay(() -> {
                active = true;

                if (runnable != null) {
                    runnable.run();
                }

                container.setSaveChange();
            }, ticks);
        });
    }

    public void deleteData() {
        HologramHandler hologramsHandler = LandsLogger.getCore().getHologramProvider();

        if (hologramsHandler != null) {
            hologramsHandler.remove(getDataKey());
        }
    }

    protected boolean allowsReplacement() {
        return false;
    }

    /**
     * A delay of zero schedules every part's removal with no delay.
     */
    public boolean removeInstantly() {
        return remove(null, 0);
    }

    /**
     * Always reports true. The hologram deletion, the container removal and the caller's runnable
     * run after the last loaded part is handled, or at once when no part's chunk is loaded.
     */
    @Override
    public boolean remove(@Nullable Runnable runnable, int ticks) {
        removeWithDelay(() -> {
            deleteData();

            // The container is marked changed only when it actually held this block.
            if (container.removeLandBlock(this) != null) {
                container.setSaveChange();
            }

            if (runnable != null) {
                runnable.run();
            }
        }, ticks);
        return true;
    }

    /**
     * True once place has found or applied the center material.
     */
    public final boolean isPlaced() {
        return cachedBlock != null;
    }

    @NotNull
    protected abstract Location getLocation();

    /**
     * Repairs the parts, and only if that succeeds places the center and refreshes the hologram.
     */
    public void restoreBlocks() {
        resetLastCheck();
        restoreBlockParts(validReplacement -> {
            if (validReplacement) {
                place();
            }
        });
    }

    /**
     * Each part is checked in its own task at its location. Parts in unloaded chunks are skipped
     * without counting as a failure.
     */
    private void restoreBlockParts(@Nullable Consumer<Boolean> replacementValidator) {
        List<AbstractLandBlock.BlockPart> blocks = getBlockParts();
        BlockPosition center = getCenter();
        // The flag is shared by all the part tasks, and getAndSet lets only the first failing task
        // report false and remove the block.
        AtomicBoolean failed = new AtomicBoolean();

        for (int i = 0; i < blocks.size(); i++) {
            AbstractLandBlock.BlockPart block = blocks.get(i);
            boolean last = i == blocks.size() - 1;

            LandsLogger.getScheduler().runTaskAtLocation(block.position.toLocation(), () -> {
                if (block.position.isChunkLoaded()) {
                    Block blockPosition = block.position.getBlock();

                    // A wrong part is repaired when replacement is allowed, with the center going
                    // through applyMaterial. Otherwise the whole block is removed.
                    if (blockPosition.getType() != block.material) {
                        if (allowsReplacement()) {
                            if (center.equals(block.position.x, block.position.y, block.position.z)) {
                                applyMaterial(blockPosition);
                            } else {
                                blockPosition.setType(block.material);
                            }
                        } else {
                            if (failed.getAndSet(true)) {
                                return;
                            }

                            if (replacementValidator != null) {
                                replacementValidator.accept(false);
                            }

                            remove(null, 0);
                            return;
                        }
                    }
                }

                // Success is reported from the last part's task, and only if no earlier task
                // flagged a failure.
                if (last && replacementValidator != null && !failed.get()) {
                    replacementValidator.accept(true);
                }
            });
        }
    }

    protected void applyMaterial(Block block) {
        block.setType(getMaterial());
    }

    /**
     * Nothing happens when the chunk is unloaded. A wrong center is replaced when that is allowed,
     * and otherwise the block is removed and nothing is cached.
     */
    public final void place() {
        LandsLogger.getScheduler().runTaskAtLocation(position.toLocation(), () -> {
            if (!position.isChunkLoaded()) return;

            BlockPosition center = computeCenter(position);
            Block blockPosition = position.world.getBlockAt(center.x, center.y, center.z);

            if (blockPosition.getType() != getMaterial()) {
                if (allowsReplacement()) {
                    applyMaterial(blockPosition);
                } else {
                    remove(null, 0);
                    return;
                }
            }

            cachedBlock = blockPosition;
            saveData();
        });
    }

    /**
     * Null counts as ignored too.
     */
    public static boolean isIgnoredMaterial(@Nullable Material material) {
        return material == null || ignoredMaterials.contains(material);
    }

    @NotNull
    public abstract List<AbstractLandBlock.BlockPart> getBlockParts();

    @NotNull
    public abstract Material getMaterial();

    protected final void repairCenter() {
        BlockPosition center = getCenter();

        LandsLogger.getScheduler().runTaskAtLocation(center.toLocation(), () -> {
            if (center.isChunkLoaded()) {
                Block block = center.getBlock();

                if (block.getType() != getMaterial()) {
                    if (allowsReplacement()) {
                        applyMaterial(block);
                    } else {
                        remove(null, 0);
                    }
                }
            }
        });
    }

    /**
     * Tallies how many parts use each material, e.g. parts OAK_LOG, OAK_LOG, GLASS give
     * {OAK_LOG=2, GLASS=1}.
     */
    @NotNull
    public final Map<Material, Integer> countMaterials() {
        Map<Material, Integer> amounts = new HashMap<>();

        getBlockParts().forEach(block -> {
            amounts.put(block.material, amounts.getOrDefault(block.material, 0) + 1);
        });

        return amounts;
    }

    /**
     * Looks up "recipe_block_" plus the id under the plugin's namespace. It returns null when no
     * recipe exists or the recipe is not shaped.
     */
    @Nullable
    protected final ShapedRecipe getRecipe() {
        var key = new NamespacedKey(Lands.getPlugin(), "recipe_block_" + getId());
        Recipe recipe = Bukkit.getRecipe(key);
        return recipe instanceof ShapedRecipe ? ((ShapedRecipe) recipe) : null;
    }

    /**
     * The counter starts at 1, so part n is scheduled after n*ticks*50 ms. With 5 ticks the parts
     * land at 250, 500, 750 ms, and so on.
     */
    private void placeWithDelay(@Nullable Runnable runnable, int ticks) {
        int i = 1;
        List<AbstractLandBlock.BlockPart> blocks = getBlockParts();
        BlockPosition center = getCenter();

        // On this server type every part is scheduled with no delay.
        if (LandsLogger.getServerFilter().getServerType() == ServerType.MULTIPAPER) {
            ticks = 0;
        }

        for (AbstractLandBlock.BlockPart block : blocks) {
            Location location = block.position.toLocation();
            // The flag is computed before the counter is incremented in the delay argument, so it
            // marks the final part in list order.
            boolean lastBlock = i == blocks.size();

            // Only the last part's task calls place and then the callback. If that part's chunk is
            // unloaded when the task runs, neither of them runs.
            LandsLogger.getScheduler().runTaskAtLocationLater(location, () -> {
                if (block.position.isChunkLoaded()) {
                    Block blockPosition = block.position.getBlock();

                    if (blockPosition.getType() != block.material) {
                        if (center.equals(block.position.x, block.position.y, block.position.z)) {
                            applyMaterial(blockPosition);
                        } else {
                            blockPosition.setType(block.material);
                        }
                    }

                    //play place sound
                    blockPosition.getWorld().playSound(location, Sound.BLOCK_WOOD_PLACE, 1, 1);

                    if (lastBlock && runnable != null) {
                        place();
                        runnable.run();
                    }
                }
            }, i++ * ticks * 50L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Throws when the anchor chunk is not loaded. Otherwise it is true only if every part holds
     * its expected material.
     */
    public final boolean isBuilt() {
        if (!position.isChunkLoaded()) {
            throw new IllegalStateException("Chunk not loaded");
        }

        List<AbstractLandBlock.BlockPart> blocks = getBlockParts();

        for (AbstractLandBlock.BlockPart block : blocks) {
            if (block.position.getBlock().getType() != block.material) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only parts in loaded chunks are scheduled. Sorting by descending y clears the upper parts
     * before those below, e.g. parts at y 70, 65, 64 are cleared at 250, 500, 750 ms with 5 ticks.
     */
    private void removeWithDelay(@Nullable Runnable runnable, int ticks) {
        List<AbstractLandBlock.BlockPart> blocks = getBlockParts().stream().filter(x -> x.position.isChunkLoaded()).collect(Collectors.toList());

        // With no loaded parts, the runnable runs immediately.
        if (!blocks.isEmpty()) {
            // highest parts first
            blocks.sort((x, y) -> Integer.compare(y.position.y, x.position.y));
            int i = 1;

            if (LandsLogger.getServerFilter().getServerType() == ServerType.MULTIPAPER) {
                ticks = 0;
            }

            for (AbstractLandBlock.BlockPart block : blocks) {
                if (block.position.isChunkLoaded()) {
                    Location location = block.position.toLocation();
                    boolean lastBlock = i == blocks.size();

                    LandsLogger.getScheduler().runTaskAtLocationLater(location, () -> {
                        Block blockPosition = block.position.getBlock();

                        // A part that was already changed to another material is left as it is,
                        // but the last task still runs the callback.
                        if (blockPosition.getType() == block.material) {
                            blockPosition.setType(Material.AIR);
                            blockPosition.getWorld().playSound(blockPosition.getLocation(), Sound.BLOCK_WOOD_BREAK, 1, 1);
                        }

                        if (lastBlock && runnable != null) {
                            runnable.run();
                        }
                    }, i++ * ticks * 50L, TimeUnit.MILLISECONDS);
                }
            }
        } else if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * When this returns false, removeDelayed makes no change.
     */
    public abstract boolean canBeRemoved();

    @Nullable
    public Block getBlock2() {
        return cachedBlock;
    }

    @Override
    public @NotNull Container getContainer() {
        return getLandContainer();
    }

    /**
     * Pairs a world position with the material expected there.
     */
    public static class BlockPart {
        public final BlockPosition position;
        public final Material material;

        public BlockPart(BlockPosition position, Material material) {
            this.position = position;
            this.material = material;

            // Registering the material here is how ignoredMaterials learns every part material in
            // use.
            if (!material.isAir()) {
                ignoredMaterials.add(material);
            }
        }
    }
}
