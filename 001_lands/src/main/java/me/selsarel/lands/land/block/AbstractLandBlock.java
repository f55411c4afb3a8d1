/*
 * Base class for a land block: a small structure of blocks anchored at one position inside a land
 * container, with a main block at its center and an optional hologram above it. Subclasses supply
 * the entries (position and material), the center, the main material and the hologram text. The
 * base class uses these to verify the structure in the world, repair or remove it, place and break
 * it block by block, and serialize it. World reads and writes are handed to the plugin scheduler
 * for each location and are skipped in unloaded chunks, so most results arrive through callbacks.
 * The enabled flag, the hologram refresh stamp and the cached placed block are the state shared
 * between these steps.
 */
package me.selsarel.lands.land.block;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.common.integration.hologram.HologramManager;
import me.selsarel.lands.common.util.EventBus;
import me.selsarel.lands.common.util.TimeUtil;
import me.selsarel.lands.api.events.land.block.LandBlockRemoveEvent;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.framework.utils.Checks;
import me.selsarel.lands.api.framework.utils.StringUtils;
import me.selsarel.lands.api.land.Container;
import me.selsarel.lands.api.land.block.LandBlock;
import me.selsarel.lands.api.land.block.removalreason.BlockRemovalReason;
import me.selsarel.lands.api.land.block.removalreason.LandBlockRemovalReason;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandContainer;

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
    * Every BlockEntry constructor adds its non-air material here, so the set collects materials
    * from all land blocks across all instances. isIgnoredMaterial reads it, and nothing here
    * clears it.
    */
   public static final Set<Material> usedMaterials = new HashSet<>();
   @NotNull protected final BlockPosition position;
   private Block placedBlock;
   @NotNull protected final LandContainer container;
   @NotNull protected final String blockId;
   /**
    * Set by cachePositions and read by containsBlock and isInChunk, so a subclass must call
    * cachePositions in its constructor before either of those is used.
    */
   private Set<BlockPosition> blockPositions;
   /**
    * Cleared while removeWithDelay rebuilds the structure, and set again only by its final
    * placement callback.
    */
   private boolean enabled = true;
   /**
    * Stamped by updateHologram, and compared by refreshIfStale against UPDATE_DELAY seconds.
    */
   protected long lastUpdate;
   protected static final long UPDATE_DELAY = 30;

   protected void resetLastUpdate() {
      this.lastUpdate = 0;
   }

   @Override
   @NotNull
   public String getId() {
      return this.blockId;
   }

   public AbstractLandBlock(@NotNull String id, @NotNull LandContainer container, @NotNull BlockPosition position) {
      Checks.requireNonNull(position, "position");
      Checks.requireNonNull(container, "container");
      // The id is lowercased once here, so getId, the hologram key and the recipe key all use the
      // lowercase form; "Main" and "main" give the same id.
      this.blockId = StringUtils.toLowerCase(id);
      this.position = position;
      this.container = container;
   }

   protected final void cachePositions() {
      // Snapshots the entry positions into a set for fast lookups. The entries are derived from
      // the final anchor position, so the snapshot does not go out of date.
      this.blockPositions = this.getBlockEntries().stream().map(districtBlock -> districtBlock.position).collect(Collectors.toSet());
   }

   @Override
   @NotNull
   public Container getContainer() {
      return this.container;
   }

   protected abstract BlockPosition toCenter(@NotNull BlockPosition position);

   @Override
   @NotNull
   public final BlockPosition getCenter() {
      return this.toCenter(this.position);
   }

   @Nullable
   protected abstract List<String> getHologramLines();

   public boolean isEnabled() {
      return this.enabled;
   }

   public void refreshIfStale() {
      // The hologram is rebuilt only when more than UPDATE_DELAY (30) seconds have passed since
      // the stored stamp.
      if (TimeUtil.secondsSince(this.lastUpdate) > UPDATE_DELAY) {
         this.updateHologram();
      }

   }

   /**
    * True only when the world is claimed, the container belongs to the given land, and every entry
    * lies in a chunk mapped to this exact container. A single entry in a neighbouring container of
    * the same land still gives false.
    */
   public final boolean isInLand(ClaimedLand land) {
      ClaimedWorld world = Lands.getPlugin().getDatabase().getClaimedWorld(this.position.getWorld());
      if (world == null) {
         return false;
      } else if (!this.container.getLand2().equals(land)) {
         return false;
      } else {
         for (BlockEntry districtBlock : getBlockEntries()) {
            // Converts block coordinates to chunk coordinates by shifting out the low four bits.
            // For example, x 35 gives chunk 2, and x -1 gives chunk -1 because the shift keeps the
            // sign.
            LandContainer container = world.getContainerAt(districtBlock.position.x >> 4, districtBlock.position.z >> 4);
            if (!this.container.equals(container)) {
                return false;
            }
         }

         return true;
      }
   }

   /**
    * Every entry position must be air and must hold no registered land block of the same material;
    * one solid block or one overlap makes the result false.
    */
   public final boolean isFree() {
      for (BlockEntry districtBlock : getBlockEntries()) {
         if (!districtBlock.position.getBlock().getType().isAir() || this.container.hasLandBlockAt(districtBlock.material, districtBlock.position.x, districtBlock.position.y, districtBlock.position.z)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Works like isFree, except that the entry at (x, y, z) may be non-air, for example the block
    * being placed there. A land block already registered at any entry still gives false.
    */
   public final boolean canPlaceAt(int x, int y, int z) {
      for (BlockEntry districtBlock : getBlockEntries()) {
         if ((districtBlock.position.getBlock().getType().isAir() || districtBlock.position.x == x && districtBlock.position.y == y && districtBlock.position.z == z) && !this.container.hasLandBlockAt(districtBlock.material, districtBlock.position.x, districtBlock.position.y, districtBlock.position.z)) {
            continue;
         }

         return false;
      }

      return true;
   }

   public void updateHologram() {
      // The stamp is set before the null checks, so even with no hologram manager or no lines the
      // refresh is not retried until the delay passes again.
      this.lastUpdate = System.currentTimeMillis();
      HologramManager manager = LandsLog.getInstance().getHologramManager();
      if (manager != null) {
         List<String> lines = this.getHologramLines();
         if (lines != null) {
            // The hologram is shown from a scheduler task at the block's location, and is skipped
            // if the chunk has been unloaded by the time the task runs.
            LandsLog.getScheduler().runTaskAtLocation(this.position.toLocation(), () -> {
               if (this.position.isChunkLoaded()) {
                  // The subclass location is raised by the height the manager computes for these
                  // lines.
                  manager.show(this.getHologramKey(), this.getHologramLocation().add(0, manager.getHeight(lines, null), 0), lines, null);
               }
            });
         }
      }
   }

   protected String getHologramKey() {
      // There is one key per land and block id, and unregisterHologram removes the hologram by
      // this same key.
      return "lands_block_" + this.container.getLand2().getId() + "_" + this.blockId;
   }

   public abstract void onBlockBreak(BlockBreakEvent event);

   public abstract void onInteract(PlayerInteractEvent event);

   @Override
   public boolean containsBlock(int x, int y, int z) {
      // Looks up a position in this block's world in the cached set; cachePositions must have run
      // first.
      return this.blockPositions.contains(new BlockPosition(this.position.world, x, y, z));
   }

   public boolean isInChunk(int chunkX, int chunkZ) {
      // True if any cached entry lies in the given chunk, using the same shift-by-four mapping as
      // isInLand.
      for (BlockPosition position : blockPositions) {
         if (position.x >> 4 == chunkX && position.z >> 4 == chunkZ) {
            return true;
         }
      }

      return false;
   }

   @NotNull
   public JsonObject toJson() {
      JsonObject json = new JsonObject();
      // Only the type and the anchor position are written here; subclasses add their own fields on
      // top.
      json.addProperty("type", this.getType().toString());
      json.add("position", this.position.toJson());
      return json;
   }

   @NotNull
   public BlockPosition getPosition2() {
      return this.position;
   }

   public void removeBlock() {
      this.removeWithCallback(null, null);
   }

   public final void removeWithCallback(@Nullable LandPlayer player, @Nullable Runnable callback) {
      // Uses a fixed step of 5 ticks between blocks.
      this.removeWithDelay(player, callback, 5);
   }

   /**
    * The block is disabled once canBeRemoved allows it and only re-enabled by the placement callback.
    * Despite the name, this re-places the structure through updateLandBlock with true, then runs
    * the callback.
    */
   protected final void removeWithDelay(@Nullable LandPlayer player, @Nullable Runnable callback, int delay) {
      // If canBeRemoved refuses, nothing changes and the callback is never run.
      if (!this.canBeRemoved()) {
         return;
      }
      this.enabled = false;
      this.container.updateLandBlock(player, this, true, () -> {
      this.placeBlocksAnimated(() -> {
         this.enabled = true;
         if (callback != null) {
            callback.run();
         }

      }, delay);
   });
   }

   public void removeWithReason(@Nullable LandPlayer player, @NotNull LandBlockRemovalReason reason, @Nullable Runnable callback) {
      // Uses the same 5-tick step. The boolean from remove, which is false when the event is
      // cancelled, is dropped here.
      this.remove(player, reason, callback, 5);
   }

   public void unregisterHologram() {
      HologramManager manager = LandsLog.getInstance().getHologramManager();
      if (manager != null) {
         manager.remove(this.getHologramKey());
      }
   }

   /**
    * Subclasses return true to have mismatched blocks repaired instead of having the whole land
    * block removed with BLOCK_INVALID.
    */
   protected boolean allowsBlockReplacement() {
      return false;
   }

   @Override
   public boolean remove(@Nullable LandPlayer player, @NotNull LandBlockRemovalReason reason, @Nullable Runnable callback, int delay) {
      // A true result from callEvent is treated as cancellation: no block is touched and false is
      // returned.
      if (EventBus.callEvent(new LandBlockRemoveEvent(player, this, reason))) {
         return false;
      } else {
         // Blocks are broken from top to bottom. After the last step the hologram is unregistered
         // and the caller's callback runs, both before the container drops this block.
         this.breakBlocksAnimated(() -> {
            this.unregisterHologram();
            if (callback != null) {
               callback.run();
            }

            this.container.removeLandBlock(this);
         }, delay);
         return true;
      }
   }

   public final boolean isBlockCached() {
      return this.placedBlock != null;
   }

   @NotNull
   protected abstract Location getHologramLocation();

   public void verify() {
      // Resets the hologram stamp, then checks every entry; the main block is placed only if no
      // entry failed.
      this.resetLastUpdate();
      this.checkBlocks(success -> {
         if (success) {
            this.placeMainBlock();
         }

      });
   }

   private void checkBlocks(@Nullable Consumer<Boolean> callback) {
      List<BlockEntry> entries = this.getBlockEntries();
      BlockPosition center = this.getCenter();
      // Shared across the per-entry tasks, so only the first mismatch reports false and starts
      // removal; later failing tasks return early.
      AtomicBoolean failed = new AtomicBoolean();

      for (int i = 0; i < entries.size(); ++i) {
         BlockEntry entry = entries.get(i);
         boolean last = i == entries.size() - 1;
         LandsLog.getScheduler().runTaskAtLocation(entry.position.toLocation(), () -> {
            // Entries in unloaded chunks are skipped and count as matching.
            if (entry.position.isChunkLoaded()) {
               Block block = entry.position.getBlock();
               if (block.getType() != entry.material) {
                  if (!this.allowsBlockReplacement()) {
                     if (failed.getAndSet(true)) {
                        return;
                     }
                     if (callback != null) {
                        callback.accept(false);
                     }

                     this.removeWithReason(null, BlockRemovalReason.BLOCK_INVALID, null);
                     return;
                  }

                  // The center entry goes through placeBlock so subclasses can customise it; every
                  // other entry simply gets its material.
                  if (center.equals(entry.position.x, entry.position.y, entry.position.z)) {
                     this.placeBlock(block);
                  } else {
                     block.setType(entry.material);
                  }
               }
            }

            // Success is reported by the final entry's task, and only if no task that ran before
            // it has failed.
            if (last && callback != null && !failed.get()) {
               callback.accept(true);
            }

         });
      }

   }

   protected void placeBlock(Block block) {
      block.setType(this.getMainMaterial());
   }

   public final void placeMainBlock() {
      LandsLog.getScheduler().runTaskAtLocation(this.position.toLocation(), () -> {
         if (this.position.isChunkLoaded()) {
            // Checks the center derived from position rather than position itself; MainLandBlock,
            // for example, checks one block above its anchor.
            BlockPosition center = this.toCenter(this.position);
            Block block = this.position.world.getBlockAt(center.x, center.y, center.z);
            if (block.getType() != this.getMainMaterial()) {
               if (!this.allowsBlockReplacement()) {
                  // A zero delay makes every break task run with no spacing between them.
                  this.remove(null, BlockRemovalReason.BLOCK_INVALID, null, 0);
                  return;
               }

               this.placeBlock(block);
            }

            // The block is cached only after the main block is confirmed or placed; isBlockCached
            // and getPlacedBlock report this.
            this.placedBlock = block;
            this.updateHologram();
         }
      });
   }

   public static boolean isIgnoredMaterial(@Nullable Material material) {
      // Null counts as ignored, as does any material registered by a BlockEntry.
      return material == null || usedMaterials.contains(material);
   }

   @NotNull
   public abstract List<BlockEntry> getBlockEntries();

   @NotNull
   public abstract Material getMainMaterial();

   protected final void restoreCenterBlock() {
      BlockPosition center = this.getCenter();
      LandsLog.getScheduler().runTaskAtLocation(center.toLocation(), () -> {
         if (center.isChunkLoaded()) {
            Block block = center.getBlock();
            if (block.getType() != this.getMainMaterial()) {
               if (this.allowsBlockReplacement()) {
                  this.placeBlock(block);
               } else {
                  this.removeWithReason(null, BlockRemovalReason.BLOCK_INVALID, null);
               }
            }
         }
      });
   }

   @NotNull
   public final Map<Material, Integer> countMaterials() {
      Map<Material, Integer> materials = new HashMap<>();
      // Counts entries per material; for MainLandBlock this gives one barrel and one bell.
      this.getBlockEntries().forEach(districtBlock -> materials.put(districtBlock.material, materials.getOrDefault(districtBlock.material, 0) + 1));
      return materials;
   }

   @Nullable
   protected final ShapedRecipe getRecipe() {
      // Looks up a recipe in the plugin's namespace under "recipe_block_" plus the id, for example
      // "recipe_block_main", and returns null if it is missing or not shaped.
      Recipe recipe = Bukkit.getRecipe(new NamespacedKey(Lands.getPlugin(), "recipe_block_" + this.getId()));
      return recipe instanceof ShapedRecipe ? (ShapedRecipe)recipe : null;
   }

   private void placeBlocksAnimated(@Nullable Runnable callback, int delay) {
      // Starts at 1, so even the first block waits one step.
      int scheduled = 1;
      List<BlockEntry> blocks = this.getBlockEntries();
      BlockPosition center = this.getCenter();

      for (BlockEntry districtBlock : blocks) {
         Location location = districtBlock.position.toLocation();
         boolean finalHere = scheduled == blocks.size();
         // Each block waits its 1-based index times delay ticks, at 50 ms per tick; with delay 5
         // and two entries, the tasks run at 250 ms and 500 ms.
         LandsLog.getScheduler().runTaskAtLocationLater(location, () -> {
            if (districtBlock.position.isChunkLoaded()) {
               Block block = districtBlock.position.getBlock();
               if (block.getType() != districtBlock.material) {
                  if (center.equals(districtBlock.position.x, districtBlock.position.y, districtBlock.position.z)) {
                     this.placeBlock(block);
                  } else {
                     block.setType(districtBlock.material);
                  }
               }

               block.getWorld().playSound(location, Sound.BLOCK_WOOD_PLACE, 1.0F, 1.0F);
               // Only the final task places the main block and runs the callback, and only when a
               // callback was given and that chunk is loaded; otherwise the structure stays
               // disabled.
               if (finalHere && callback != null) {
                  this.placeMainBlock();
                  callback.run();
               }
            }

         }, scheduled++ * delay * 50L, TimeUnit.MILLISECONDS);
      }

   }

   public final boolean hasAllBlocks() {
      // Only the anchor's chunk is checked; calling this while that chunk is unloaded throws
      // IllegalStateException.
      if (!this.position.isChunkLoaded()) {
         throw new IllegalStateException("Chunk not loaded");
      } else {
         for (BlockEntry districtBlock : getBlockEntries()) {
            if (districtBlock.position.getBlock().getType() != districtBlock.material) {
               return false;
            }
         }

         return true;
      }
   }

   private void breakBlocksAnimated(@Nullable Runnable callback, int delay) {
      List<BlockEntry> blocks = this.getBlockEntries();
      if (!blocks.isEmpty()) {
         // Sorts the list from getBlockEntries in place, highest y first, so upper blocks are
         // removed before the blocks they stand on; the list must support sorting.
         blocks.sort((Comparator<BlockEntry>)(a, b) -> Integer.compare(b.position.y, a.position.y));
         int scheduled = 1;

         for (BlockEntry entry : blocks) {
            Location location = entry.position.toLocation();
            boolean finalHere = scheduled == blocks.size();
            LandsLog.getScheduler().runTaskAtLocationLater(location, () -> {
               if (entry.position.isChunkLoaded()) {
                  Block block = entry.position.getBlock();
                  // Only blocks that still match the entry's material are cleared, so any other
                  // block at that spot is left alone.
                  if (block.getType() == entry.material) {
                     block.setType(Material.AIR);
                     block.getWorld().playSound(block.getLocation(), Sound.BLOCK_WOOD_BREAK, 1.0F, 1.0F);
                  }
               }

               // Unlike placement, the final callback runs even when that chunk is unloaded.
               if (finalHere && callback != null) {
                  callback.run();
               }

            }, scheduled++ * delay * 50L, TimeUnit.MILLISECONDS);
         }
      } else if (callback != null) {
         // With no entries, the callback runs at once on the calling thread.
         callback.run();
      }

   }

   public abstract boolean canBeRemoved();

   @Nullable
   public Block getPlacedBlock() {
      return this.placedBlock;
   }

   public static class BlockEntry {
      public final BlockPosition position;
      public final Material material;

      public BlockEntry(BlockPosition position, Material material) {
         this.position = position;
         this.material = material;
         // Registration happens on every construction, including the fresh entries built by
         // getBlockEntries; the set ignores duplicates.
         if (!material.isAir()) {
            usedMaterials.add(material);
         }
      }
   }
}
