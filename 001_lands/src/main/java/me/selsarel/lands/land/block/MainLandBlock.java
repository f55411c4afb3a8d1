/*
 * Main land block: a barrel at the anchor position with a bell directly above it, the bell being
 * the center and main material. It gives these two entries to the base class and builds a hologram
 * from the land name, the newest inbox post and the land menu placeholders. Player clicks are
 * mapped as follows: a right-clicked bell passes through uncancelled, a right-clicked barrel is
 * gated by the container flag and may open land storage, breaking is always refused, and any other
 * click opens the land interaction for trusted members. The hologram flag is saved through toJson.
 */
package me.selsarel.lands.land.block;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.land.block.LandBlockType;
import me.selsarel.lands.api.land.block.LandMainBlock;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.core.inbox.StoredInboxMessage;
import me.selsarel.lands.common.item.factory.ItemFactory;
import me.selsarel.lands.action.land.LandInteraction;
import me.selsarel.lands.gui.land.LandMenu;
import me.selsarel.lands.gui.menu.area.storage.BarrelMenu;
import me.selsarel.lands.common.messages.Messages2;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MainLandBlock extends AbstractLandBlock implements LandMainBlock {
   /**
    * When false, getHologramLines returns null, so updateHologram shows nothing.
    */
   private boolean showHologram;

   public MainLandBlock(@NotNull LandContainer container, @NotNull BlockPosition position) {
      this(container, position, true);
   }

   public MainLandBlock(@NotNull LandContainer container, @NotNull BlockPosition position, boolean showHologram) {
      super("main", container, position);
      this.showHologram = showHologram;
      // Runs after the super constructor so getBlockEntries can read position; it fills the set
      // that containsBlock needs.
      this.cachePositions();
   }

   @Override
   public BlockPosition toCenter(@NotNull BlockPosition position) {
      // The center is one block above the anchor, where the bell sits.
      return new BlockPosition(position.world, position.x, position.y + 1, position.z);
   }

   public void setShowHologram(boolean showHologram) {
      // Returns early when the value is unchanged, so the container is not marked for saving.
      if (showHologram == this.showHologram) {
         return;
      }

      this.showHologram = showHologram;
      // Marks the container as changed so the new flag is persisted.
      this.container.setSaveChange();
      if (!this.showHologram) {
         this.unregisterHologram();
      } else {
         this.updateHologram();
      }

   }

   public boolean isShowHologram() {
      return this.showHologram;
   }

   @Override
   @Nullable
   protected final List<String> getHologramLines() {
      if (!this.isShowHologram()) {
         return null;
      } else {
         List<String> replaced = new ArrayList<>();
         ClaimedLand land = this.container.getLand2();
         List<StoredInboxMessage> messages = land.getInbox(InboxCategory.POSTS);
         // Posts are preferred; when there are none, the whole inbox is used.
         if (messages.isEmpty()) {
            messages = land.getInbox();
         }

         // Sorts the list with compareByTime and shows its first entry.
         messages.sort(StoredInboxMessage::compareByTime);
         String text;
         if (!messages.isEmpty()) {
            text = messages.get(0).getText();
            // Text longer than 48 characters is cut to its first 47 plus "...", so 60 characters
            // become 50.
            if (text.length() > 48) {
               text = text.substring(0, 47) + "...";
            }
         } else {
            text = "";
         }

         // The placeholder and value arrays are built in the same order, {land} and {inbox} first
         // and then the menu's, because replaceEach pairs them by index.
         String[] placeholders = (String[]) ArrayUtils.addAll(new String[]{"{land}", "{inbox}"}, LandMenu.PLACEHOLDERS);
         String[] replace = (String[]) ArrayUtils.addAll(new String[]{this.container.getLand2().getDisplayName(), text}, LandMenu.getPlaceholderValues(land, null, ItemFactory.getDefaults()));
         List<String> lines = Messages2.getInstance().getList("hologram.landblock.main");
         for (String line : lines) {
            replaced.add(StringUtils.replaceEach(line, placeholders, replace));
         }

         return replaced;
      }
   }

   @Override
   public void onBlockBreak(BlockBreakEvent event) {
      // Breaking either part by hand is always cancelled; removal goes through the base class
      // remove methods.
      event.setCancelled(true);
   }

   @Override
   public void onInteract(PlayerInteractEvent event) {
      Block block = event.getClickedBlock();
      if (block != null) {
         Material material = block.getType();
         if (material == Material.BELL) {
            // A right-clicked bell returns without cancelling the event; a left click falls
            // through to the land interaction below.
            if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
               return;
            }
         } else if (material == Material.BARREL && event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            PlayerLandData player = Lands.getPlugin().getDatabase().getPlayerLandData(event.getPlayer());
            AbstractArea area = this.container.getRegionAt(block.getLocation());
            // If the region at the barrel denies INTERACT_CONTAINER to this player, the event is
            // cancelled and nothing opens.
            if (area != null && !area.hasFlag(player, Flags.INTERACT_CONTAINER, null, true)) {
               event.setCancelled(true);
               return;
            }

            // With storage enabled, the land's barrel menu opens instead of the block's own
            // inventory; otherwise the event is left uncancelled.
            if (LandsConfig.getInstance().isStorage()) {
               event.setCancelled(true);
               new BarrelMenu(player, this.container.getLand2());
            }

            return;
         }
      }

      // Reached for a null clicked block, any other material, a left-clicked barrel and a
      // left-clicked bell.
      event.setCancelled(true);
      PlayerLandData p = Lands.getPlugin().getDatabase().getPlayerLandData(event.getPlayer());
      if (!this.container.getLand2().isTrusted(p)) {
         p.sendMessage("general.noaccess.position.untrusted", new String[]{"{land}"}, new String[]{this.container.land.getColorName()});
      } else {
         LandInteraction.create(p, p, this.container.getLand2(), true).execute();
      }

   }

   @Override
   @NotNull
   public LandBlockType getType() {
      return LandBlockType.MAIN;
   }

   @Override
   @NotNull
   public final List<BlockEntry> getBlockEntries() {
      // Builds new entries on every call, barrel at the anchor first and bell above it, so
      // animated placement sets the barrel before the bell while breaking, sorted by height,
      // removes the bell first.
      return Arrays.asList(new BlockEntry(new BlockPosition(this.position.world, this.position.x, this.position.y, this.position.z), Material.BARREL), new BlockEntry(new BlockPosition(this.position.world, this.position.x, this.position.y + 1, this.position.z), Material.BELL));
   }

   @Override
   @NotNull
   public Material getMainMaterial() {
      return Material.BELL;
   }

   @Override
   public boolean canBeRemoved() {
      // Always true, so removeWithDelay never returns early for this block.
      return true;
   }

   @Override
   @NotNull
   protected Location getHologramLocation() {
      // Centers the hologram on the block, three blocks above the barrel and two above the bell,
      // before updateHologram lifts it by the text height.
      return this.position.toLocation().add(0.5D, 3.0D, 0.5D);
   }

   @Override
   @NotNull
   public JsonObject toJson() {
      JsonObject object = super.toJson();
      // Adds the hologram flag to the type and position written by the base class.
      object.addProperty("hologram", this.showHologram);
      return object;
   }
}
