/*
 * Periodically walks every player known to the data manager and, for each one who has moved to a
 * new block, works out which claimed area they now stand in. It compares that area with the one
 * stored in the player's taskHandle from the last run. It fires cancellable leave and enter
 * events, sends titles and PvP warnings, and updates war capture flags and nation effects. It then
 * stores the new area and the dirty flag back on the player. Finally updateFlyState enforces
 * flight and elytra rules, using a per-player countdown task held in teleportTask. The static
 * onlyClaimWorld is set by the constructor and read during those fly checks.
 */
package me.selsarel.lands.landview;

import java.util.concurrent.TimeUnit;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.player.area.PlayerAreaEnterEvent;
import me.selsarel.lands.api.events.player.area.PlayerAreaLeaveEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.land.block.LandBlockType;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.land.cache.block.AbstractLandBlock;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.roles.TaxPayingRole;
import me.selsarel.lands.war.CaptureFlagBlock;
import me.selsarel.lands.integration.claim.LandsClaimIntegration;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.core.platform.ServerType;
import me.selsarel.lands.tasks.ScheduledTask;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandViewTask extends ScheduledTask {
   /**
    * Static, so it is overwritten each time a task is constructed; updateFlyState reads it to
    * decide whether flight outside claim worlds is removed.
    */
   public static boolean onlyClaimWorld;
   private final LandsDataManager database;
   private final boolean flyEnabled;

   public LandViewTask() {
      super(0L, 1000L);
      this.database = Lands.getPlugin().getDatabase();
      LandsConfig config = LandsConfig.getInstance();
      onlyClaimWorld = config.getBoolean("land.fly.only-claimworld");
      this.flyEnabled = config.getBoolean("land.fly.enabled");
   }

   /**
    * Acts only when the nation changes between the old and new areas. For A to null, effects are
    * removed; for null to B, B's effects are applied; for A to B, both happen. A to A and null to
    * null do nothing.
    */
   private static void updateFlyArea(LandPlayerBase landPlayerBase, AbstractArea old, AbstractArea current) {
      NationImpl oldNation = old == null ? null : old.getParent().getNationImpl();
      NationImpl currentNation = current == null ? null : current.getParent().getNationImpl();
      if ((oldNation != null || currentNation != null) && (currentNation == null || !currentNation.equals(oldNation))) {
         if (oldNation != null) {
            landPlayerBase.runDelayedEffectRemoval();
         }

         if (currentNation != null && !currentNation.equals(oldNation)) {
            landPlayerBase.applyNationEffects(currentNation);
         }

      }
   }

   /**
    * Skipped entirely when land flight is disabled or the player is in creative or spectator mode.
    * A player who is neither flying nor gliding may lose flight permission or have a stored flight
    * state restored. A flying or gliding player is checked against the world and area rules, and a
    * countdown starts if the area forbids it.
    */
   public void updateFlyState(LandPlayerBase landPlayerBase, Player player, boolean availableArea) {
      if (this.flyEnabled) {
         GameMode gm = player.getGameMode();
         if (gm != GameMode.CREATIVE && gm != GameMode.SPECTATOR) {
            boolean flying = player.isFlying();
            if (!flying && !player.isGliding()) {
               if (player.getAllowFlight()) {
                  // Allow-flight is withdrawn as soon as the player stands where the data manager
                  // says they cannot fly.
                  if (!this.database.canFly(landPlayerBase, player.getLocation(), false)) {
                     landPlayerBase.disableFlight(true, true, false, false);
                  }
               } else if (landPlayerBase.isFlying() && this.database.canFly(landPlayerBase, player.getLocation(), false)) {
                  String perm = LandsConfig.getInstance().getString("land.fly.reactivate-perm");
                  // An empty configured permission means re-enabling needs no permission at all.
                  if (perm.isEmpty() || player.hasPermission(perm)) {
                     LandsLogger.getScheduler().runTaskAtEntity(player, () -> {
                        if (landPlayerBase.isFlying()) {
                           player.setAllowFlight(true);
                           player.setFlying(landPlayerBase.isFlyDisabled());
                        }

                        Lands.getPlugin().getConfiguration().runAction(player, player.getLocation(), "fly-re-enable");
                     }, null);
                  }
               }

            } else {
               // availableArea is false when the world is not a claim world. Flight there is
               // removed only if onlyClaimWorld is set and the player lacks the wilderness bypass
               // permission. Gliding is left alone.
               if (!availableArea) {
                  if (flying && onlyClaimWorld && !player.hasPermission(Flags.FLY.getBypassPermissionWilderness())) {
                     LandsLogger.getScheduler().runTaskAtEntity(player, () -> {
                        Lands.getPlugin().getDatabase().getPlayerOrNpc(player.getUniqueId()).disableFlight(true, true, true, false);
                     }, null);
                  }
               } else {
                  // A countdown already running for this player prevents a second timer from being
                  // started.
                  if (landPlayerBase.hasTeleportTask()) {
                     return;
                  }

                  // Flying is judged by canFly and gliding by the ELYTRA role flag. If the current
                  // area allows the movement, no countdown starts.
                  if (flying) {
                     if (this.database.canFly(landPlayerBase, player.getLocation(), false)) {
                        return;
                     }
                  } else if (this.database.checkRoleFlag(landPlayerBase, player.getLocation(), null, Flags.ELYTRA, false)) {
                     return;
                  }

                  // The timer below first fires with no delay and then repeats every second. Each
                  // run checks again whether the movement is still disallowed.
                  landPlayerBase.enableFlyDelay();
                  // Counts down every second and removes flight once the delay has run out
                  landPlayerBase.teleportTask = LandsLogger.getScheduler().runTaskTimerAtEntity(player, () -> {
                     boolean oldStillTrue = this.isFlyingOrGliding(player);
                     if (oldStillTrue && (flying ? !this.database.canFly(landPlayerBase, player.getLocation(), false) : !this.database.checkRoleFlag(landPlayerBase, player.getLocation(), null, Flags.ELYTRA, false)) && !player.isInsideVehicle()) {
                        // With a counter of 3, the first run drops it to 2 and announces 2, and
                        // the next drops it to 1 and announces 1. The run after that disables
                        // flight and cancels this timer.
                        if (landPlayerBase.getFlyDisableDelay() != 1) {
                           landPlayerBase.decrementFlyDelay();
                           landPlayerBase.sendMessage("event." + (flying ? "fly" : "elytra") + ".counter", new String[]{"{sec}"}, new String[]{String.valueOf(landPlayerBase.getFlyDisableDelay())});
                           player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0F, 1.0F);
                        } else {
                           LandsLogger.getScheduler().runTaskAtEntity(player, () -> {
                              landPlayerBase.disableFlight(true, flying, true, false);
                           }, null);
                           landPlayerBase.teleportTask.cancel();
                        }

                     } else {
                        // Reached when the player stopped flying or gliding, entered an allowed
                        // area, or is in a vehicle. Unlike the expiry path, disableFlight is
                        // called with false as its first argument.
                        landPlayerBase.disableFlight(false, flying, false, false);
                     }
                  }, null, 0L, 1L, TimeUnit.SECONDS);
               }

            }
        } else return;
      } else return;
   }

   @Override
   public void run() {
      try {
         // updatePlayerLand catches its own errors per player, so this catch only sees failures
         // from fetching or iterating the player list.
         this.database.getPlayers().forEach(this::updatePlayerLand);
      } catch (Throwable e) {
         this.handleError(e, "Land view task error");
      }

   }

   public void updatePlayerLand(LandPlayerBase landPlayerBase) {
      try {
         Player player = landPlayerBase.getPlayer();
         if (player == null) return;
         Location loc = player.getLocation();
         // Players who have not changed block are skipped. The stored last location is only
         // updated at the end of a completed pass.
         if (!landPlayerBase.hasMovedBlock(loc)) return;

         // Full area tracking runs only for players the server filter accepts. Otherwise, on a
         // MULTIPAPER server, only war state is refreshed from a chunk lookup.
         if (LandsLogger.getServerFilter().isSender(player)) {
            AbstractArea handle = null;
            AbstractArea taskHandle = landPlayerBase.taskHandle;

            boolean inClaimWorld;
            boolean dirty;

            LandWorldImpl world = this.database.getWorld(loc.getWorld());
            if (world != null) {
               inClaimWorld = true;
               // A null area means wilderness in a claim world.
               handle = this.database.getAreaAt(loc);
               if (handle == null) {
                  if (taskHandle != null) {
                     // A true result from callEvent aborts handling: onLoadExtra runs and the
                     // method returns before taskHandle or the last location change. The same move
                     // is therefore evaluated again on the next run.
                     if (EventManager.callEvent(new PlayerAreaLeaveEvent(taskHandle, landPlayerBase))) {
                        landPlayerBase.onLoadExtra();
                        return;
                     }

                     // When another claim integration reports the spot as claimed, no leave title
                     // or wilderness PvP check is done.
                     boolean hasClaimPlugin = LandsClaimIntegration.getInstance().isClaimed(loc);
                     if (!hasClaimPlugin) {
                        if (!taskHandle.getParent().defaultArea().hasNaturalFlag(Flags.TITLE_HIDE)) {
                           this.sendLandMessage(landPlayerBase, "event.leave." + taskHandle.getParent().getLandType().toString(), new String[]{"{land}"}, new String[]{taskHandle.getParent().getColorName()});
                        }

                        if (world.hasWildernessRoleFlag(landPlayerBase, loc, Flags.ATTACK_PLAYER, false)) {
                           // The warning shows only if the player was not already marked dirty.
                           // Setting dirty to true then stops it repeating on later runs.
                           if (!landPlayerBase.dirty && landPlayerBase.shouldShowEnterMessage()) {
                              landPlayerBase.sendMessage("event.enter.pvp-warning");
                           }

                           dirty = true;
                        } else {
                           dirty = false;
                        }
                     } else {
                        dirty = false;
                     }

                     landPlayerBase.runDelayedEffectRemoval();
                     landPlayerBase.clearCaptureFlag();
                  } else {
                     dirty = false;
                  }
               } else {
                  // Entering an area from wilderness; entry can be refused by canEnter or by a
                  // cancelled enter event.
                  if (taskHandle == null) {
                     if (!handle.canEnter(landPlayerBase, true)) {
                        landPlayerBase.onLoadExtra();
                        return;
                     }

                     if (EventManager.callEvent(new PlayerAreaEnterEvent(null, handle, landPlayerBase))) {
                        landPlayerBase.onLoadExtra();
                        return;
                     }

                     ClaimedLand land = handle.getParent();
                     if (!land.defaultArea().hasNaturalFlag(Flags.TITLE_HIDE)) {
                        this.sendLandMessage(landPlayerBase, "event.enter." + land.getLandType().toString(), new String[]{"{land}", "{title}"}, new String[]{land.getColorName(), land.getTitleMessage(landPlayerBase)});
                     }

                     dirty = this.checkPvpEnter(landPlayerBase, handle, player);
                  } else {
                     if (taskHandle != null && !taskHandle.equals(handle)) {
                        if (!handle.canEnter(landPlayerBase, true)) {
                           landPlayerBase.onLoadExtra();
                           return;
                        }

                        if (EventManager.callEvent(new PlayerAreaEnterEvent(taskHandle, handle, landPlayerBase))) {
                           landPlayerBase.onLoadExtra();
                           return;
                        }

                        // Moving between areas of the same land sends no title; only a change of
                        // land does.
                        if (!taskHandle.getParent().equals(handle.getParent()) && !handle.getParent().defaultArea().hasNaturalFlag(Flags.TITLE_HIDE)) {
                           ClaimedLand land = handle.getLand();
                           this.sendLandMessage(landPlayerBase, "event.enter." + land.getLandType().toString(), new String[]{"{land}", "{title}"}, new String[]{land.getColorName(), land.getTitleMessage(landPlayerBase)});
                        }

                        dirty = this.checkPvpEnter(landPlayerBase, handle, player);
                     } else {
                        // Still inside the same area, so the previous PvP state is carried over.
                        dirty = landPlayerBase.dirty;
                     }
                  }

                  // War and nation updates happen only inside an area. The wilderness path clears
                  // the capture flag directly instead.
                  updateWar(landPlayerBase, handle.getParent());
                  updateFlyArea(landPlayerBase, taskHandle, handle);
               }
            } else {
               // The world has no claims, so no area is tracked and flight is checked with
               // availableArea false.
               dirty = false;
               inClaimWorld = false;
               if (taskHandle != null) {
                  landPlayerBase.runDelayedEffectRemoval();
                  landPlayerBase.clearCaptureFlag();
               }
            }

            landPlayerBase.taskHandle = handle;
            landPlayerBase.dirty = dirty;
            // Runs even when the area did not change, so flight limits are rechecked on every
            // block move.
            this.updateFlyState(landPlayerBase, player, inClaimWorld);
         } else if (LandsLogger.getPlatform().getServerType() == ServerType.MULTIPAPER) {
            LandWorldImpl world = this.database.getWorld(player.getWorld());
            if (world != null) {
               // block coordinates to chunk coordinates
               ClaimedLand land = world.getLandInUnloadedChunk(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
               updateWar(landPlayerBase, land);
            }
         }

         landPlayerBase.setLastLocation(loc);
      } catch (Throwable e) {
         this.handleError(e, "Failed to progress land title for player: " + landPlayerBase.toString());
      }

   }
   /**
    * With no land, any capture flag is cleared. A land with no war leaves the current flag
    * untouched. Otherwise the player is moved from their old capture flag to the one they stand
    * in, but only if they take part in the war.
    */
   private static void updateWar(LandPlayerBase landPlayerBase, @Nullable ClaimedLand land) {
      if(land != null) {
         War war = land.getWar();
         if(war != null) {
            Player player = landPlayerBase.getPlayer();
            CaptureFlagBlock captureBlock = null;
            if(war.isParticipating(landPlayerBase)) {
               LandContainer container = land.getLandContainer(player.getWorld());
               if(container != null) {
                  for(AbstractLandBlock landBlock : container.getLandBlocksOfType(LandBlockType.CAPTURE_FLAG)) {
                     // Blocks of type CAPTURE_FLAG are cast to CaptureFlagBlock, and the first one
                     // containing the player wins.
                     if(((CaptureFlagBlock) landBlock).isInside(player)) {
                        captureBlock = (CaptureFlagBlock) landBlock;
                        break;
                     }
                  }
               }
            }

            if(landPlayerBase.captureFlag != null) {
               // Staying inside the same flag is a no-op, so the player is not removed and
               // re-entered on every move.
               if(landPlayerBase.captureFlag.equals(captureBlock)) {
                  return;
               }

               landPlayerBase.captureFlag.removeLandPlayer(landPlayerBase, true);
            }

            if(captureBlock != null) {
               captureBlock.enterPlayer(landPlayerBase, true);
            }
         }
      } else {
         landPlayerBase.clearCaptureFlag();
      }
   }

   private boolean isFlyingOrGliding(Player player) {
      return player.isFlying() || player.isGliding();
   }

   private void sendLandMessage(LandPlayerBase landPlayerBase, String path, String[] placeholders, String[] replacements) {
      if (landPlayerBase.shouldShowEnterMessage()) {
         landPlayerBase.sendMessage(path, placeholders, replacements);
      }

   }

   /**
    * PvP counts only when the player's role in the area is a visitor role that has ATTACK_PLAYER.
    * The result becomes the player's dirty flag, so the warning appears once per stretch of PvP
    * areas.
    */
   private boolean checkPvpEnter(@NotNull LandPlayerBase landPlayerBase, AbstractArea area, Player player) {
      TaxPayingRole role = area.getPlayerRole(player.getUniqueId());
      boolean canPvP = role.isVisitorRole() && role.hasFlag(Flags.ATTACK_PLAYER);
      if (canPvP) {
         if (!landPlayerBase.dirty && landPlayerBase.shouldShowEnterMessage()) {
            landPlayerBase.sendMessage("event.enter.pvp-warning");
         }

         return true;
      } else {
         return false;
      }
   }
}
