/*
 * Turns a sign edit whose first line names the plugin's command into a leaderboard sign, a rent
 * offer or a sell offer for an area at the sign. Any other sign edit is only checked against the
 * block-place role flag. onSignChange reads the lines, checks permissions, config switches and the
 * target area, then calls createRentOffer. That method runs checkAreaAssignable and
 * validateInterval, fires a creation event, and schedules sign registration and offer assignment
 * at the sign's location. Failures clear the first line or cancel the event and message the
 * player, and results travel as LandResult values holding a message key and placeholder pairs.
 */
package me.selsarel.lands.listeners;

import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import me.selsarel.lands.sorting.SortingContextBase;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.result.types.ResultType;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.Lands;
import me.selsarel.lands.signs.LeaderboardSign;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.DefaultArea;
import me.selsarel.lands.rental.model.RentOffer;
import me.selsarel.lands.rental.model.RentSign;
import me.selsarel.lands.rental.model.RentalOfferBase;
import me.selsarel.lands.rental.model.RentedArea;
import me.selsarel.lands.rental.model.SellOffer;
import me.selsarel.lands.rental.model.SoldRental;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.api.events.rent.RentalOfferCreateEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.land.rental.InfoType;
import me.selsarel.lands.api.land.rental.RentalType;
import me.selsarel.lands.api.sorting.Sorting;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;

/**
 * Holds no instance state, so each sign change is handled on its own, using only the event and the
 * plugin singletons.
 */
public class LandSignListener extends AbstractSignListener implements Listener {
   /**
    * Built-in names, matched case-insensitively before any configured alias is tried.
    */
   private static final String[] commandNames = new String[]{"lands", "land", "l"};

   // Strips optional brackets and matches the built-in command names or the configured aliases.
   public static boolean isLandsCommand(String commandName) {
      // Brackets are stripped independently, so "[lands]", "[lands" and "lands]" all reduce to
      // "lands".
      if (commandName.startsWith("[")) {
         commandName = commandName.substring(1);
      }

      if (commandName.endsWith("]")) {
         commandName = commandName.substring(0, commandName.length() - 1);
      }

      for (String name : commandNames) {
         if (name.equalsIgnoreCase(commandName)) {
            return true;
         }
      }

      for (String alias : Lands.getPlugin().getCommandHandler().getAliases()) {
         if (alias.equalsIgnoreCase(commandName)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Message-key prefix for each offer type, so "invalid" becomes "rent.set.invalid" or
    * "sell.sell.invalid".
    */
   public static String getSignPrefix(boolean isRent) {
      return isRent ? "rent.set." : "sell.sell.";
   }

   /**
    * On refusal the no-permission message is sent here with the node filled in, so callers only
    * need to stop on false.
    */
   public static boolean checkAdminPermission(LandPlayerBase landPlayer) {
      if (landPlayer.hasPermission("lands.admin.sign.top")) {
         return true;
      } else {
         landPlayer.sendMessage("general.no-permission", new String[]{"{permission}"}, new String[]{"lands.admin.sign.top"});
         return false;
      }
   }

   /**
    * Only players with the leaderboard permission see the type list, which includes "Top";
    * everyone else gets the configured "rent.sign" message.
    */
   private static void sendSignTypeHelp(LandPlayerBase landPlayer) {
      if (landPlayer.hasPermission("lands.admin.sign.top")) {
         Messages.getInstance().sendWithPrefix(landPlayer.getPlayer(), "§cYou need to insert a sign type in §4line 2§c.");
         Player player = landPlayer.getPlayer();
         player.sendMessage("§7Types:");
         player.sendMessage("§8- §3Rent");
         player.sendMessage("§8- §3Sell");
         player.sendMessage("§8- §3Top");
      } else {
         landPlayer.sendMessage("rent.sign");
      }

   }

   /**
    * HIGHEST makes this handler run late, and without ignoreCancelled it also sees events that
    * other handlers already cancelled.
    */
   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   public void onSignChange(SignChangeEvent event) {
      String[] lines = event.getLines();
      // An empty line array leaves the event untouched.
      if (lines.length != 0) {
         String line = lines[0];
         if (line != null && isLandsCommand(line)) {
            Player player = event.getPlayer();
            String[] parts;
            try {
               // The second line's first word picks the sign type and an optional second word
               // names an area, e.g. "rent garden". An empty line splits to a single empty word
               // and ends in the help branch below.
               parts = event.getLine(1).split(" ");
            } catch (NullPointerException | IndexOutOfBoundsException e) {
               // Clearing the first line stops the sign from keeping the command marker after a
               // failed setup.
               event.setLine(0, "");
               sendSignTypeHelp(LandsApi.getLandPlayer(player));
               return;
            }

            String mode = parts[0];
            int places;
            if (mode.equalsIgnoreCase("top")) {
               LandPlayerBase landPlayer = LandsApi.getLandPlayer(player);
               if (checkAdminPermission(landPlayer)) {
                  // Leaderboards are accepted only on wall-mounted signs; other placements fall
                  // through to the error and cancellation below.
                  if (event.getBlock().getBlockData() instanceof WallSign) {
                     line = event.getLine(2);
                     // The third line must hold "context mode" separated by a space, e.g. "land
                     // level" gives context "land" and sorting "level"; words after the second are
                     // ignored.
                     if (line != null && line.trim().indexOf(" ") != -1) {
                        String[] a = line.trim().split(" ");
                        mode = a[0];
                        SortingContextBase<?> context = Lands.getPlugin().getSortingTask().getContext(mode);
                        if (context == null) {
                           landPlayer.sendRaw(ChatColor.RED + "The entered sorting context \"" + mode + "\" does not exist. Expected: land or nation - Example for line 3: land level");
                           return;
                        } else {
                           mode = a[1];
                           Sorting sorting = context.getSortingModeById(mode);
                           if (sorting == null) {
                              landPlayer.sendRaw(ChatColor.RED + "The entered sorting mode \"" + mode + "\" does not exist in the context \"" + context.getId() + "\". Available sortings: " + context.getSortings().stream().map(Sorting::getId).collect(Collectors.joining(", ")));
                              return;
                           } else {
                              try {
                                 // The fourth line is the leaderboard place, e.g. "3" for the
                                 // third entry.
                                 places = Integer.parseInt(event.getLine(3));
                              } catch (NumberFormatException | NullPointerException e) {
                                 event.setLine(0, "");
                                 landPlayer.sendRaw(ChatColor.RED + "You need to insert a number (leaderboard place) in line 4.");
                                 return;
                              }

                              // A place of 0 or below, or an already registered board, falls
                              // through to clearing the first line and cancelling the event.
                              if (places < 1) {
                                 landPlayer.sendRaw("§cTop lands can't be smaller than 1.");
                              } else if (Lands.getPlugin().getSortingTask().getBoard(event.getBlock().getLocation()) != null) {
                                 landPlayer.sendRaw(ChatColor.RED + "This is already a leaderboard sign. To remove it simply break the block and wait until next leaderboard update.");
                              } else {
                                 LeaderboardSign sign = new LeaderboardSign(context, sorting, places, event.getBlock().getLocation());
                                 // The first update is deferred so it runs after this event has
                                 // written the player's lines to the sign. The event is not
                                 // cancelled, so the sign stays placed.
                                 LandsLogger.getScheduler().runTaskAtLocationLater(event.getBlock().getLocation(), sign::update, 100L, TimeUnit.MILLISECONDS);
                                 landPlayer.sendRaw("§7Successful set top land sign§a " + places + "§7.");
                                 return;
                              }
                           }
                        }
                     } else {
                        Messages.getInstance().sendWithPrefix(landPlayer.getPlayer(), ChatColor.RED + "You need to insert a sorting context (either \"land\" or \"nation\") and mode, separated by a space, at line 3. Example for line 3: land level");
                        return;
                     }
                  } else {
                     landPlayer.sendRaw("§cThe sign needs to be on a wall.");
                  }

                  // Reached for non-wall signs, invalid places and duplicate boards.
                  event.setLine(0, "");
               } else {
                  event.setCancelled(true);
               }

               // Every top path that did not return ends with the sign change cancelled, including
               // the permission failure.
               event.setCancelled(true);
            } else if (!mode.equalsIgnoreCase("rent") && !mode.equalsIgnoreCase("sell")) {
               event.setLine(0, "");
               sendSignTypeHelp(LandsApi.getLandPlayer(player));
            } else {
               boolean isRent = mode.equalsIgnoreCase("rent");
               LandsConfig config = LandsConfig.getInstance();
               if (isRent) {
                  // Each offer type has its own config switch, and the disabled-features
                  // permission bypasses both.
                  if (!config.getBoolean("land.rent.rent") && !player.hasPermission("lands.admin.disabled-features")) {
                     event.setCancelled(true);
                     LandsApi.getLandPlayer(player).sendMessage("feature-disabled", new String[]{"{setting}"}, new String[]{"land.rent.rent"});
                     return;
                  }
               } else if (!config.getBoolean("land.rent.sell") && !player.hasPermission("lands.admin.disabled-features")) {
                  event.setCancelled(true);
                  LandsApi.getLandPlayer(player).sendMessage("feature-disabled", new String[]{"{setting}"}, new String[]{"land.rent.sell"});
                  return;
               }

               places = 2;
               int minInterval = 0;
               int maxInterval = 0;
               double price;
               if (isRent) {
                  try {
                     // parseRentTimes yields the minimum and maximum interval, and the caught
                     // exception types are how a malformed or missing line is reported.
                     Integer[] times = RentOffer.parseRentTimes(event.getLine(places));
                     minInterval = times[0];
                     maxInterval = times[1];
                     ++places;
                  } catch (NullPointerException | StringIndexOutOfBoundsException | IllegalArgumentException e) {
                     event.setLine(0, "");
                     LandsApi.getLandPlayer(player).sendMessage(getSignPrefix(true) + "invalid", new String[]{"{line}"}, new String[]{String.valueOf(places + 1)});
                     return;
                  }
               }

               try {
                  // Spaces are removed first, so "1 000" parses as 1000.0.
                  price = Double.parseDouble(event.getLine(places).replace(" ", ""));
               } catch (NumberFormatException | NullPointerException e) {
                  event.setLine(0, "");
                  LandsApi.getLandPlayer(player).sendMessage(getSignPrefix(isRent) + "invalid", new String[]{"{line}"}, new String[]{String.valueOf(places + 1)});
                  return;
               }

               Location at = event.getBlock().getLocation();
               // A world without lands data is reported as wilderness, the same as an unclaimed
               // spot.
               LandWorldImpl world = LandsApi.getWorld(at.getWorld());
               if (world == null) {
                  LandsApi.getLandPlayer(player).sendMessage("general.wilderness");
               } else {
                  AbstractArea area = null;
                  // Without an area word, the area under the sign is used. With one, the named
                  // area of the land under the sign is used. A named area on unclaimed ground
                  // sends no message and only cancels the event.
                  if (parts.length < 2) {
                     area = LandsApi.getAreaAt(at);
                     if (area == null) {
                        LandsApi.getLandPlayer(player).sendMessage("general.wilderness");
                     }
                  } else {
                     ClaimedLand land = LandsApi.getLandAt(at);
                     if (land != null) {
                        area = land.getAreaByName(parts[1]);
                        if (area == null) {
                           LandsApi.getLandPlayer(player).sendMessage("general.area-not-exist", new String[]{"{land}", "{area}"}, new String[]{land.getColorName(), parts[1]});
                        }
                     }
                  }

                  if (area != null) {
                     RentalOfferBase offer = area.getRentalOffer2();
                     LandPlayerBase landPlayer = LandsApi.getLandPlayer(player);
                     if (isRent) {
                        // A rent offer is refused while the area is rented or sold, and the
                        // message names the tenant and, for rentals, the time left.
                        if (offer instanceof RentedArea) {
                           event.setCancelled(true);
                           RentedArea rent = (RentedArea)area.getRentalOffer2();
                           landPlayer.sendMessage(getSignPrefix(true) + "already", new String[]{"{area}", "{player}", "{time}"}, new String[]{area.getColorName(), area.getTenantName(), rent.getTimeLeftText(landPlayer, InfoType.CHAT)});
                           return;
                        }

                        if (offer instanceof SoldRental) {
                           event.setCancelled(true);
                           landPlayer.sendMessage(getSignPrefix(true) + "sold", new String[]{"{area}", "{player}"}, new String[]{area.getColorName(), area.getTenantName()});
                           return;
                        }
                     } else if (offer != null && offer.getType() == RentalType.RENTED) {
                        event.setCancelled(true);
                        RentedArea rent = (RentedArea)area.getRentalOffer2();
                        landPlayer.sendMessage(getSignPrefix(false) + "rented", new String[]{"{area}", "{player}", "{time}"}, new String[]{area.getColorName(), area.getTenantName(), rent.getTimeLeftText(landPlayer, InfoType.CHAT)});
                        return;
                     }

                     // The result message is sent on success and failure alike, and a failure also
                     // cancels the event so the sign text is not kept.
                     LandResult result = createRentOffer(landPlayer, area, isRent, world, event.getBlock(), minInterval, maxInterval, price);
                     if (!result.isSuccess()) {
                        event.setCancelled(true);
                     }

                     result.send(landPlayer);
                  } else {
                     event.setCancelled(true);
                  }
               }
            }
         } else {
            Block block = event.getBlock();
            // Ordinary sign edits must pass the block-place role flag at the sign's location, or
            // the change is cancelled.
            if (!LandsApi.checkRoleFlag(LandsApi.getLandPlayer(event.getPlayer()), block.getLocation(), block.getType(), Flags.BLOCK_PLACE, true)) {
               event.setCancelled(true);
            }
         }
      }
   }

   public static LandResult validatePrice(LandPlayerBase landPlayer, double price) {
      return new LandResult(ResultType.SUCCESS, (String)null, (String[])null, (String[])null, true);
   }

   /**
    * Intervals are in minutes and are multiplied by 60 as long before formatting, so 120 and 60
    * minutes become 7200 and 3600 seconds. Equal minimum and maximum pass, while a minimum above
    * the maximum fails with "rent.set.interval".
    */
   public static LandResult validateInterval(LandPlayerBase landPlayer, int minInterval, int maxInterval, double price) {
      LandResult result = validatePrice(landPlayer, price);
      if (!result.isSuccess()) {
         return result;
      } else if (minInterval > maxInterval) {
         return new LandResult(ResultType.FAILURE, "rent.set.interval", new String[]{"{interval}", "{max-time}"}, new String[]{TimeFormatter.formatDuration(landPlayer, (long)minInterval * 60L), TimeFormatter.formatDuration(landPlayer, (long)maxInterval * 60L)}, false);
      } else {
         return new LandResult(ResultType.SUCCESS, (String)null, (String[])null, (String[])null, true);
      }
   }

   /**
    * The default area stands for the whole land and needs edit rights on it. Any other area needs
    * the AREA_ASSIGN flag on the parent land, whose failure result is returned unchanged.
    */
   public static LandResult checkAreaAssignable(LandPlayerBase landPlayer, AbstractArea area) {
      if (area.isDefault()) {
         if (!area.getParent().canEdit(landPlayer)) {
            return new LandResult(ResultType.FAILURE, "general.noaccess.owner", new String[]{"{land}", "{bypass}"}, new String[]{area.getParent().getColorName(), "lands.admin.land_edit"}, false);
         }
      } else {
         LandResult result = area.getParent().checkFlag(landPlayer, Flags.AREA_ASSIGN);
         if (!result.isSuccess()) {
            return result;
         }
      }

      return new LandResult(ResultType.SUCCESS, (String)null, (String[])null, (String[])null, true);
   }

   /**
    * Checks run in a fixed order: assignability, then type checks, then the creation event, then
    * scheduled registration. The returned result is ready before the offer is actually attached.
    */
   public static LandResult createRentOffer(LandPlayerBase landPlayer, AbstractArea area, boolean isRent, LandWorldImpl landWorld, Block block, int minInterval, int maxInterval, double price) {
      LandResult result = checkAreaAssignable(landPlayer, area);
      if (!result.isSuccess()) {
         return result;
      } else {
         RentalOfferBase rentalOffer;
         if (isRent) {
            String prefix = getSignPrefix(true);
            // Whole lands, as default areas, can only be sold; renting one fails with the
            // "rent.set.land" key.
            if (area instanceof DefaultArea) {
               return new LandResult(ResultType.FAILURE, prefix + "land", new String[]{"{land}"}, new String[]{area.getParent().getColorName()}, false);
            }

            LandResult validateResult = validateInterval(landPlayer, minInterval, maxInterval, price);
            if (!validateResult.isSuccess()) {
               return validateResult;
            }

            rentalOffer = new RentOffer(area, landWorld.getName(), minInterval, maxInterval, price);
            RentalOfferCreateEvent event = new RentalOfferCreateEvent(area, landPlayer, rentalOffer);
            // When callEvent returns true, creation stops with a failure that carries no message
            // key, so the player gets no text from this result.
            if (EventManager.callEvent(event)) {
               return new LandResult(ResultType.FAILURE, (String)null, (String[])null, (String[])null, false);
            }

            String[] keys = new String[]{"{area}", "{time}", "{cost}", "{cmd}"};
            // The time placeholder shows only the minimum interval, formatted from seconds.
            String[] values = new String[]{area.getColorName(), TimeFormatter.format(landPlayer, (long)minInterval * 60L, 1, false), NumberFormatter.format(price), "lands rent remove offer"};
            result = new LandResult(ResultType.SUCCESS, prefix + "success", keys, values, true);
         } else {
            rentalOffer = new SellOffer(area, landWorld.getName(), price);
            RentalOfferCreateEvent event = new RentalOfferCreateEvent(area, landPlayer, rentalOffer);
            if (EventManager.callEvent(event)) {
               return new LandResult(ResultType.FAILURE, (String)null, (String[])null, (String[])null, false);
            }

            // The success key depends on the area kind, e.g. "sell.sell.success.land" for a
            // default area and "sell.sell.success.area" otherwise.
            boolean isLand = area instanceof DefaultArea;
            String prefix = getSignPrefix(false);
            String[] keys = new String[]{"{area}", "{cost}", "{land}", "{cmd}"};
            String[] values = new String[]{area.getColorName(), NumberFormatter.format(price), area.getParent().getColorName(), "lands rent remove offer"};
            result = new LandResult(ResultType.SUCCESS, prefix + "success." + (isLand ? "land" : "area"), keys, values, true);
         }

         // Registration is deferred 50 ms and runs at the sign's location, so it happens after the
         // sign change event completes.
         LandsLogger.getScheduler().runTaskAtLocationLater(block.getLocation(), () -> {
            LandContainer container = area.getParent().getContainer(landWorld.getWorld());
            if (container != null) {
               RentSign.SignData data = null;
               // Sign material and facing are captured only when no hologram manager exists;
               // otherwise data stays null.
               if (RentSign.getHologramManager() == null) {
                  BlockFace face = RentSign.getSignFacing(block.getState());
                  if (face != null) {
                     data = new RentSign.SignData(block.getType(), face);
                  }
               }

               RentSign sign = new RentSign(rentalOffer.getRentalKey(), container, BlockPosition.of(landWorld.getWorld(), block.getX(), block.getY(), block.getZ()), rentalOffer, data);
               // A rent sign reporting AIR as its material has its block cleared to match.
               if (sign.getMaterial() == Material.AIR) {
                  block.setType(Material.AIR);
               }

               // After removeBlocks runs, the container is saved and published through the
               // supplied callback.
               sign.removeBlocks(container::saveAndPublishToRedis);
            } else {
               // Without a container for this world the sign block is removed, but the offer is
               // still attached below.
               block.setType(Material.AIR);
            }

            // The offer is attached last, whether or not a container was found.
            area.setRentalOffer(landPlayer, rentalOffer, false);
         }, 50L, TimeUnit.MILLISECONDS);
         return result;
      }
   }
}
