/*
 * Runs a war capture flag: a 3x3 iron base with a beacon above and a glass pane on top, standing
 * in a claimed land during a war. canBeRemoved binds the flag to the land's war, picks the
 * capturing team and the chunks it covers, and must run before enterPlayer, isInside or
 * updateBossBars, which read war, team and chunks. Players near the flag are split into invader
 * and defender boss bar groups. Each checkStale call moves the progress by 5 toward or away from
 * MAX_PROGRESS. At the top, breakCaptureFlag unclaims chunks, may claim them for the capturing
 * side, updates stats, messages both sides and may end the war.
 */
package me.selsarel.lands.war;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import me.selsarel.lands.selection.AbstractSelection.Mode;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.internal.display.bossbar.group.BossBarGroup;
import me.selsarel.lands.core.platform.ServerType;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.Lands;
import me.selsarel.lands.impl.blockcoord.Cuboid;
import me.selsarel.lands.impl.blockcoord.WorldBlockCoord;
import me.selsarel.lands.impl.blockcoord.chunk.LandChunkCoord;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.api.events.ChunkDeleteEvent.UnclaimType;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.events.war.captureflag.CaptureFlagBreakEvent.BreakReason;
import me.selsarel.lands.api.events.war.captureflag.CaptureFlagCapturedEvent;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.land.block.LandBlockType;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.WarStats;
import me.selsarel.lands.api.war.captureflag.CaptureFlag;
import me.selsarel.lands.api.war.enums.WarTeam;
import me.selsarel.lands.api.war.player.WarPlayer;
import me.selsarel.lands.land.cache.block.AbstractLandBlock;
import me.selsarel.lands.settings.Config;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.util.DateUtils;
import me.selsarel.lands.visualization.CaptureVisualization;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CaptureFlagBlock extends AbstractLandBlock implements CaptureFlag {

  /**
   * Item dropped at the flag position when the flag is broken while built and capture.drop is
   * enabled.
   */
  public static ItemStack flagItem;
  /**
   * Minimum gap in seconds between fireworks, compared against the time since lastFireworkTime.
   */
  public static long fireworkCooldown;
  /**
   * Progress needed for a capture; with steps of 5 per checkStale this takes 12 steps from zero.
   */
  public static long MAX_PROGRESS = 60L;
  /**
   * Covers the base layer, the beacon and the pane: from one below to two above the flag, and one
   * block out on x and z.
   */
  public final Cuboid region;
  public final BossBarGroup invaders;
  public final BossBarGroup defenders;
  /**
   * Epoch milliseconds of the last firework, set inside the scheduled spawn task.
   */
  public long lastFireworkTime;
  public War war;
  /**
   * The capturing side, which is the opposite of the land's own team; players on this team go into
   * the invaders group.
   */
  public WarTeam team;
  /**
   * Last pane material requested, so setPaneMaterial only touches the world on a change; starting
   * at GLASS_PANE means the first red or lime request always goes through.
   */
  private Material paneMaterial = Material.GLASS_PANE;
  /**
   * Kept at or above zero by addProgress; it has no upper clamp, because checkStale captures as
   * soon as a step would reach MAX_PROGRESS.
   */
  private float progress;
  /**
   * Chunks a player must stand in to count for this flag; null until canBeRemoved fills it.
   */
  private Set<LandChunkCoord> chunks;

  public CaptureFlagBlock(LandContainer container, BlockPosition position) {
    super("captureflag_" + position.x + "-" + position.y + "-" + position.z, container, position);
    // Both groups use a filter that accepts every player, so membership is decided only by
    // enterPlayer and removeLandPlayer.
    this.invaders = BossBarGroup.create(blockId + "_i", filter -> true);
    this.defenders = BossBarGroup.create(blockId + "_d", filter -> true);
    this.region = new Cuboid(
        new WorldBlockCoord(position.world, position.x - 1, position.y - 1, position.z - 1),
        new WorldBlockCoord(position.world, position.x + 1, position.y + 2, position.z + 1));
    cacheBlockPositions();
  }

  @NotNull
  public final CompletableFuture<Void> saveAll() {
    // Saves the container first and the war only after it completes, so the two writes never
    // overlap.
    return container.saveAndPublishToRedis().thenCompose(v -> war.saveAndPublishToRedis());
  }

  @NotNull
  public final CompletableFuture<Void> saveConditionally(boolean skipSave) {
    if (skipSave) {
      return CompletableFuture.completedFuture(null);
    }
    return container.saveAndPublishToRedis().thenCompose(v -> war.saveAndPublishToRedis());
  }

  @Override
  public WarTeam getTeam() {
    return team;
  }

  @Override
  public boolean containsBlock(int x, int y, int z) {
    return super.containsBlock(x, y, z);
  }

  /**
   * Returns an empty set when capture.radius is zero or negative. Block coordinates become chunk
   * coordinates with >> 4, which floors: x 37 gives chunk 2 and x -1 gives chunk -1.
   */
  public static Set<LandChunkCoord> findCaptureChunks(@Nullable CaptureFlagBlock block,
      LandContainer container, BlockPosition position) {
    Set<LandChunkCoord> chunks = new HashSet<>();
    int radius = Config.getInstance().getInt("capture.radius");

    // With radius 1 only the flag's own chunk counts, and only if no other capture flag stands in
    // it; the flag itself is skipped through equals.
    if (radius == 1) {
      LandChunkCoord coord = container.getChunk(position.x >> 4, position.z >> 4);
      if (coord != null) {
        boolean alone = true;
        for (AbstractLandBlock b : container.getLandBlocksAt(LandBlockType.CAPTURE_FLAG, coord.x,
            coord.z, false)) {
          if (!b.equals(block)) {
            alone = false;
            break;
          }
        }

        if (alone) {
          chunks.add(coord);
        }
      }

      return chunks;
    }

    // A radius r covers a square of side 2(r-1)+1 around the flag's chunk: radius 3 checks chunks
    // cX-2..cX+2 and cZ-2..cZ+2, which is 25 candidates. Unlike the radius 1 case, any capture
    // flag in a chunk rules that chunk out.
    if (radius > 1) {
      radius -= 1;
      int cX = position.x >> 4;
      int cZ = position.z >> 4;

      LandChunkCoord coord;
      for (int x = cX - radius; x <= cX + radius; x++) {
        for (int z = cZ - radius; z <= cZ + radius; z++) {
          coord = container.getChunk(x, z);
          // only chunks without any capture flag
          if (coord != null
              && container.getLandBlocksAt(LandBlockType.CAPTURE_FLAG, x, z, false).isEmpty()) {
            chunks.add(coord);
          }
        }
      }
    }

    return chunks;
  }

  @Override
  @NotNull
  protected Location getLocation() {
    return position.toLocation();
  }

  @Override
  @NotNull
  public List<BlockPart> getBlockParts() {
    // Builds 11 parts: nine iron blocks at the flag's height, the beacon, and the pane.
    List<BlockPart> parts = new ArrayList<>();
    World world = this.container.getWorldInternal().getWorld();
    int y = position.y;

    // Iterate over the 3x3 area
    for (int x = position.x - 1; x <= position.x + 1; x++) {
      for (int z = position.z - 1; z <= position.z + 1; z++) {
        parts.add(new BlockPart(new BlockPosition(world, x, y, z), Material.IRON_BLOCK));
      }
    }

    // Beacon at the center, 1 block above
    parts.add(new BlockPart(new BlockPosition(world, position.x, position.y + 1, position.z),
        Material.BEACON));

    // The pane is red while any capture progress exists and lime at zero, matching what
    // addProgress sets.
    parts.add(new BlockPart(new BlockPosition(world, position.x, position.y + 2, position.z),
        this.progress > 0 ? Material.RED_STAINED_GLASS_PANE : Material.LIME_STAINED_GLASS_PANE));

    return parts;
  }

  @Override
  @NotNull
  public Material getMaterial() {
    return Material.BEACON;
  }

  @Override
  public boolean canBeRemoved() {
    // Once a war is bound the flag stays; the war, team and chunks are resolved only on the first
    // call.
    if (war != null) {
      return true;
    }

    ClaimedLand land = this.container.getLandData();
    this.war = land.getWar();

    if (war != null) {
      WarTeam team = war.getTeam(land);

      // A neutral land cannot be captured, so the flag is removed.
      if (team != WarTeam.NEUTRAL) {
        this.team = team.getOpposite();
        this.chunks = findCaptureChunks(this, this.container, this.position);

        // No capturable chunks means the flag has nothing to take, so it is removed.
        if (!chunks.isEmpty()) {
          // Bars stay hidden while every online attacker and defender standing in the capture
          // chunks is entered without per-player updates; then the bars are updated once and
          // shown.
          setBarsVisible(false);
          war.getOnlineAttackers().forEach(this::removeWarPlayer);
          war.getOnlineDefenders().forEach(this::removeWarPlayer);
          updateBossBars();
          setBarsVisible(true);
          return true;
        }
      }
    }

    // Reached when the land has no war, is neutral, or has no capture chunks; the flag is removed
    // at once and false is returned.
    removeInstantly();
    return false;
  }

  @Override
  public void refresh() {
    super.removeDelayed(null, 2);
  }

  /**
   * Requires canBeRemoved to have set war, team and chunks. Players whose war team equals the
   * flag's team become invaders and everyone else becomes a defender. Bars update only when the
   * player was newly added and update is true.
   */
  public void enterPlayer(LandPlayerBase player, boolean update) {
    Player pl = player.getPlayer();
    if (pl == null) {
      return;
    }

    player.captureFlag = this;

    if (war.getTeam(player) == team) {
      if (invaders.addPlayer(pl) && update) {
        updateBossBars();
      }
    } else {
      if (defenders.addPlayer(pl)) {
        // Only defenders get the land's own boss bars; removeLandPlayer hides them again for
        // defenders only.
        container.getLandData().showBossBars(player);

        if (update) {
          updateBossBars();
        }
      }
    }

    // The capture-area visualization is created on every call, even when the player was already in
    // a group.
    new CaptureVisualization(player, chunks);
  }

  /**
   * The value is clamped at zero, and only the crossings matter. For example, going from 5 to 0
   * turns the pane lime and drops the land-wide capture bar. Going from 0 to 5 turns it red. Going
   * from 10 to 15 only refreshes the bars.
   */
  public void addProgress(int amount) {
    float oldProgress = this.progress;
    this.progress = Math.max(this.progress + amount, 0);

    if (progress == 0 && oldProgress > 0) {
      setPaneMaterial(Material.LIME_STAINED_GLASS_PANE);
      clearLandCapture();
    } else if (progress > 0 && oldProgress == 0) {
      setPaneMaterial(Material.RED_STAINED_GLASS_PANE);
    }

    updateBossBars();
  }

  @Override
  public CompletableFuture<Boolean> breakCaptureFlag(@Nullable LandPlayer destroyer, boolean valid,
      boolean distribute, boolean point, BreakReason reason) {
    // Passes endWar as true, so a capture through this overload can end the war.
    return this.breakCaptureFlag(destroyer, valid, distribute, true, point, reason);
  }

  /**
   * Recalculates the land level before saving and publishing the land.
   */
  private static CompletableFuture<Void> saveLand(ClaimedLand land) {
    return land.calculateLevelAsync(true, true)
        .thenCompose(lvl -> land.saveAndPublishToRedis());
  }

  @Override
  public CompletableFuture<Boolean> breakCaptureFlag(@Nullable LandPlayer destroyer, boolean valid,
      boolean distribute, boolean endWar, boolean point, BreakReason reason) {
    CompletableFuture<Boolean> future = new CompletableFuture<>();
    // The invader check must happen here, because remove clears both groups before the callback
    // runs.
    final boolean invader = destroyer != null && isInvader(destroyer.getPlayer());

    // All outcome logic runs in the callback that remove runs after clearing players, with a
    // refresh value of 2. The future completes with true only when this break ended the war.
    remove(() -> {
      Config config = Config.getInstance();

      if (!valid) {
        future.complete(false);
      } else if (distribute) {
        // Capture counts go up twice for the capturing team: once in the war's per-side stats, and
        // once in that side's own holder stats.
        if (team == WarTeam.ATTACKER) {
          WarStats warStats = war.getAttackerStats();
          war.getAttackerStats().setCaptures(warStats.getCaptures() + 1);
        } else {
          WarStats warStats = war.getDefenderStats();
          warStats.setCaptures(warStats.getCaptures() + 1);
        }

        if (team == WarTeam.ATTACKER) {
          WarStats warStats = war.getAttacker().getStats();
          warStats.setCaptures(warStats.getCaptures() + 1);
        } else {
          WarStats warStats = war.getDefender().getStats();
          warStats.setCaptures(warStats.getCaptures() + 1);
        }

        MemberHolder memberHolder = war.getMemberHolder(team);
        Collection<CompletableFuture<LandChunkCoord>> chunks = new ArrayList<>();
        boolean claim = config.getBoolean("capture.claim");
        boolean unclaim = config.getBoolean("capture.unclaim");
        LandsLogger.log("CaptureFlag", "unclaim: " + unclaim + " claim: " + claim);

        // With both capture.claim and capture.unclaim off, a capture changes no chunks and the
        // future completes with false.
        if (!unclaim && !claim) {
          future.complete(false);
        } else {
          // The container is looked up again from the database at the flag position, and this
          // lookup is the one the chunk changes use.
          LandContainer container =
              Lands.getPlugin().getDatabase().getChunk(this.position);

          int radius;
          if (container != null) {
            radius = config.getInt("capture.radius");

            // Unclaims the same area shape that findCaptureChunks scans: the flag's chunk for
            // radius 1, or the (2(r-1)+1)-sided square for larger radii. Each unclaim's future
            // yields the removed chunk, or null.
            if (radius == 1) {
              CompletableFuture<LandChunkCoord> unclaimed =
                  container
                      .unclaimChunk(null,
                          DeleteReason.WAR_CAPTURED,
                          UnclaimType.DEFAULT,
                          position.x >> 4,
                          position.z >> 4,
                          true);

              chunks.add(unclaimed);
            } else if (radius > 1) {
              radius -= 1;
              int cX = position.x >> 4;
              int cZ = position.z >> 4;

              for (int x = cX - radius; x <= cX + radius; x++) {
                for (int z = cZ - radius; z <= cZ + radius; z++) {
                  CompletableFuture<LandChunkCoord> unclaimed =
                      container
                          .unclaimChunk(null,
                              DeleteReason.WAR_CAPTURED,
                              UnclaimType.DEFAULT,
                              x,
                              z,
                              true);

                  chunks.add(unclaimed);
                }
              }
            }
          }

          MemberHolder holder = war.getMemberHolder(this.team);

          if (container != null) {
            // The next step waits until every unclaim has finished, so the claim step reads
            // settled results.
            CompletableFuture.allOf(chunks.toArray(new CompletableFuture[] {})).thenRun(() -> {
              if (claim) {
                // Claiming runs 50 ms later on the scheduler. A nation claims through its capital
                // land; any other holder is cast to a land.
                LandsLogger.getScheduler().runTaskLater(() -> {
                  ClaimedLand land;

                  if (holder.getType() == HolderType.NATION) {
                    land = ((NationImpl) holder).getCapitalLand();
                  } else {
                    land = (ClaimedLand) holder;
                  }

                  // The claim budget is the land's free chunk slots. For example, with 20 max and
                  // 18 owned, only the first 2 of 9 unclaimed chunks are claimed and the rest stay
                  // unclaimed.
                  int maxClaim = land.getMaxChunks() - land.getChunksAmount();
                  Collection<CompletableFuture<Boolean>> claimed = new ArrayList<>();

                  boolean hadAny = false;
                  for (CompletableFuture<LandChunkCoord> f : chunks) {
                    // Each join returns at once, because allOf has already completed.
                    LandChunkCoord chunk = f.join();
                    if (chunk == null) {
                      continue;
                    }

                    hadAny = true;
                    if (maxClaim > 0) {
                      CompletableFuture<Boolean> cont = land.addChunk(null,
                          chunk.getBukkitWorld(),
                          chunk.x,
                          chunk.z,
                          false,
                          true,
                          null);

                      claimed.add(cont);
                      maxClaim = maxClaim - 1;
                    }
                  }

                  boolean eHadAny = hadAny;

                  CompletableFuture.allOf(claimed.toArray(new CompletableFuture[] {})).thenRun(() -> {
                    boolean claimedAny = claimed.stream().anyMatch(CompletableFuture::join);

                    boolean end = false;

                    // The war ends only when endWar is set and the losing side has no chunks left.
                    if (endWar && war.getMemberHolder(this.team.getOpposite()).getChunksAmount() == 0) {
                      war.end();
                      end = true;
                    }

                    // Saves the losing land first if it lost chunks, and then the capturing land
                    // if it gained any.
                    if (eHadAny) {
                      saveLand(container.getLandData()).thenRun(() -> {
                        if (claimedAny) {
                          saveLand(land);
                        }
                      });
                    } else if (claimedAny) {
                      saveLand(land);
                    }

                    future.complete(end);
                  });
                }, 50, TimeUnit.MILLISECONDS);
              } else {
                // Without claiming, only the losing land is saved, and only when at least one
                // unclaim returned a chunk.
                if (chunks.stream().anyMatch(cf -> cf.join() != null)) {
                  saveLand(container.getLandData());
                }

                boolean end = false;

                if (endWar && war.getMemberHolder(this.team.getOpposite()).getChunksAmount() == 0) {
                  war.end();
                  end = true;
                }

                future.complete(end);
              }
            });
          } else {
            future.complete(false);
          }
        }

        // These messages go out right after the chunk work is started, without waiting for it.
        // {chunks} is the number of unclaims requested, not the number that succeeded.
        String[] placeholders = {"{object}", "{land}", "{points}", "{chunks}"};
        String[] replacements =
            {memberHolder.getWarName(), container.getLandData().getColorName(),
                String.valueOf(config.getInt("points.capture-block.capture")),
                String.valueOf(chunks.size())};

        // The capturing team gets the invader text and the other team gets the defender text,
        // whichever war side the flag belongs to.
        if (team == WarTeam.ATTACKER) {
          war.getOnlineAttackers()
              .forEach(
                  warPlayer -> warPlayer
                      .getLandPlayer()
                      .sendMessage("wars.capture.success.invader", placeholders, replacements));

          war.getOnlineDefenders()
              .forEach(
                  warPlayer -> warPlayer
                      .getLandPlayer()
                      .sendMessage("wars.capture.success.defender", placeholders, replacements));
        } else {
          war.getOnlineDefenders()
              .forEach(
                  warPlayer -> warPlayer
                      .getLandPlayer()
                      .sendMessage("wars.capture.success.invader", placeholders, replacements));

          war.getOnlineAttackers()
              .forEach(
                  warPlayer -> warPlayer
                      .getLandPlayer()
                      .sendMessage("wars.capture.success.defender", placeholders, replacements));
        }
      } else {
        if (destroyer != null) {
          int points;

          // An invader who breaks the flag earns nothing. Anyone else earns the explode or break
          // points for the land's own side, which is the team opposite the flag's team.
          if (invader) {
            points = 0;
          } else {
            points = config.getInt("points.capture-block." + (point ? "explode" : "break"));
            war.getStats(team.getOpposite()).modifyPoints(points);
          }

          String[] placeholders = {"{land}", "{points}"};
          String[] replacements = {
              container.getLandData().getColorName(),
              String.valueOf(points),
          };

          if (team == WarTeam.ATTACKER) {
            war.getAttacker()
                .getOnlineLandPlayers()
                .forEach(
                    landPlayer -> landPlayer
                        .sendMessage(
                            "wars.capture.destroy.invader", placeholders, replacements));

            war.getDefender()
                .getOnlineLandPlayers()
                .forEach(
                    landPlayer -> landPlayer
                        .sendMessage(
                            "wars.capture.destroy.defender", placeholders, replacements));
          } else {
            war.getDefender()
                .getOnlineLandPlayers()
                .forEach(
                    landPlayer -> landPlayer
                        .sendMessage(
                            "wars.capture.destroy.invader", placeholders, replacements));

            war.getAttacker()
                .getOnlineLandPlayers()
                .forEach(
                    landPlayer -> landPlayer
                        .sendMessage(
                            "wars.capture.destroy.defender", placeholders, replacements));
          }
        }

        future.complete(false);
      }

      boolean drop;

      // Checking isBuilt only when the chunk is loaded means an unloaded flag never drops its
      // item.
      if (position.isChunkLoaded()) {
        drop = isBuilt();
      } else {
        drop = false;
      }

      if (config.getBoolean("capture.drop") && drop) {
        this.position.world.dropItem(
            new Location(
                this.position.world,
                this.position.x,
                this.position.y,
                this.position.z),
            flagItem.clone());
      }

    }, 2);

    return future;
  }

  @NotNull
  public Collection<Player> getDefenders() {
    return defenders.getPlayers();
  }

  public float getProgress() {
    return progress;
  }

  @NotNull
  public Collection<Player> getInvaders() {
    return invaders.getPlayers();
  }

  public float getProgressPercent() {
    // For example, a progress of 30 out of 60 gives 50.
    return (progress / MAX_PROGRESS) * 100;
  }

  /**
   * Counts only chunks claimed in this container that are also in the capture set; requires chunks
   * to be set.
   */
  public boolean isInside(Player player) {
    Location location = player.getLocation();
    LandChunkCoord chunk =
        this.container.getChunk(location.getBlockX() >> 4, location.getBlockZ() >> 4);

    if (chunk == null) {
      return false;
    } else {
      return chunks.contains(chunk);
    }
  }

  public boolean isInvader(Player player) {
    return invaders.getPlayers().contains(player);
  }

  public boolean isDefender(Player player) {
    return defenders.getPlayers().contains(player);
  }

  private void removePlayerFromFlag(LandPlayerBase base) {
    base.captureFlag = null;
    base.stopSelections(Mode.CAPTURE);
  }

  /**
   * Defender membership is checked first, and only defenders have the land's boss bars hidden.
   * Returns whether the player was in either group.
   */
  public boolean removeLandPlayer(LandPlayerBase player, boolean update) {
    Player pl = player.getPlayer();

    if (defenders.removePlayer(pl)) {
      removePlayerFromFlag(player);
      container.getLandData().hideBossBars(pl);

      if (update) {
        updateBossBars();
      }

      return true;
    }

    if (invaders.removePlayer(pl)) {
      removePlayerFromFlag(player);

      if (update) {
        updateBossBars();
      }

      return true;
    }

    return false;
  }

  @Override
  public void atUnload() {
    this.clearPlayers();
  }

  @Override
  @NotNull
  public War getWar() {
    return this.war;
  }

  @Override
  public void setAffectedPlayers(@NotNull String prefix, ImmutableMap.@NotNull Builder<String, Collection<UUID>> builder) {
    builder.put(
        prefix + "invaders",
        getInvaders().stream().map(Entity::getUniqueId).collect(Collectors.toList()));

    builder.put(
        prefix + "defenders",
        getDefenders().stream().map(Entity::getUniqueId).collect(Collectors.toList()));
  }

  @Override
  public void setExpressionVariables(@NotNull String prefix,
      ImmutableMap.@NotNull Builder<String, Object> builder, @Nullable UUID uniqueId) {
    // Exposes the flag's x, y and world name under the given prefix.
    builder
        .put(prefix + "block_x", this.position.x)
        .put(prefix + "block_y", this.position.y)
        .put(prefix + "block_world", this.position.world.getName());
  }

  @Override
  public BlockPosition computeCenter(@NotNull BlockPosition position) {
    // One block above the given position, where the beacon stands.
    return new BlockPosition(position.world, position.x, position.y + 1, position.z);
  }

  @Override
  @Nullable
  protected List<String> getLines() {
    return null;
  }

  public final void setBarsVisible(boolean visible) {
    this.defenders.setVisible(visible);
    this.invaders.setVisible(visible);
  }

  @Override
  public boolean isWorldEnabled() {
    return true;
  }

  @Override
  public boolean checkStale() {
    // On MultiPaper a flag whose chunk is not loaded here hides its bars and skips the whole tick.
    if (LandsLogger.getPlatform().getServerType() == ServerType.MULTIPAPER) {
      if (!isChunkLoaded2()) {
        this.setBarsVisible(false);
        return false;
      } else {
        this.setBarsVisible(true);
      }
    }

    super.checkStale();
    // Each tick moves progress by 5. Too few online land members only warns the invaders, more
    // invaders than defenders pushes toward capture, and otherwise, or with no invaders at all,
    // progress falls back toward zero. Returns true only when a capture was started.
    Collection<Player> invaders = this.getInvaders();

    if (!invaders.isEmpty()) {
      if (container.getLandData().getOnlineLandPlayers().size() < ActiveWar.minDefenders) {
        LandsDataManager database = Lands.getPlugin().getDatabase();

        String[] placeholders = {"{min}", "{land}"};
        String[] replacements = {
            String.valueOf(ActiveWar.minDefenders),
            container.getLandData().getColorName(),
        };

        invaders.forEach(
            player -> database.getLandPlayer(player)
                .sendMessage("wars.capture.online", placeholders, replacements));
      } else if (invaders.size() > this.getDefenders().size()) {
        // For example, with MAX_PROGRESS at 60 and progress at 55, this step reaches 60 and starts
        // the capture.
        if (progress + 5 >= MAX_PROGRESS) {
          // When callEvent returns true the capture is not carried out, and progress stays as it
          // was.
          if (EventManager.callEvent(new CaptureFlagCapturedEvent(this))) {
            return false;
          }

          this.addProgress(5);
          // The break runs as a task at the flag's center with distribute set and endWar true. Its
          // result then decides through saveConditionally whether the land and war are saved.
          LandsLogger.getScheduler()
              .runTaskAtLocation(this.getCenter().toLocation(), () -> {
                this
                    .breakCaptureFlag(null,
                        true,
                        true,
                        false,
                        BreakReason.CAPTURED)
                    .thenCompose(this::saveConditionally);
              });

          return true;
        } else {
          this.addProgress(5);
          spawnFirework(Color.RED);
          return false;
        }
      } else {
        // Defenders holding their own still spawn a lime firework when progress is already zero,
        // because addProgress clamps and the firework is subject only to its cooldown.
        addProgress(-5);
        spawnFirework(Color.LIME);
      }
    } else {
      // With no invaders the land-wide capture bar is dropped on every tick.
      clearLandCapture();

      if (progress > 0) {
        addProgress(-5);
        spawnFirework(Color.LIME);
      }
    }

    // Repairs the flag's blocks except on MultiPaper when its chunk is not loaded.
    if (LandsLogger.getPlatform().getServerType() != ServerType.MULTIPAPER || this.getPosition2().isChunkLoaded()) {
      this.repairCenter();
    }

    return false;
  }

  @Override
  public void onBlockBreak(BlockBreakEvent event) {
    // The vanilla break is always cancelled; the flag is removed only through breakCaptureFlag.
    event.setCancelled(true);

    if (!isActive()) {
      return;
    }

    int invader = getInvaders().size();

    // An unguarded flag can be broken by anyone, but while invaders are present only an invader
    // can break it. Such a break gives no capture and uses the break points, with point false.
    if (invader == 0 || isInvader(event.getPlayer())) {
      this
          .breakCaptureFlag(
              Lands.getPlugin().getDatabase().getLandPlayer(event.getPlayer()),
              true,
              false,
              false,
              BreakReason.BLOCK_BREAK)
          .thenCompose(this::saveConditionally);

    } else {
      LandPlayer landPlayer = Lands.getPlugin().getDatabase().getLandPlayer(event.getPlayer());
      landPlayer.sendMessage(
          "wars.capture.destroy.presense",
          new String[] {"{players}"},
          new String[] {String.valueOf(invader)});
    }
  }

  @Override
  public void onInteract(PlayerInteractEvent event) {
    // Cancels only right-clicks on the block, such as opening the beacon; left-clicks still reach
    // onBlockBreak.
    if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
      event.setCancelled(true);
    }
  }

  @Override
  @NotNull
  public LandBlockType getType() {
    return LandBlockType.CAPTURE_FLAG;
  }

  @Override
  public boolean remove(@Nullable Runnable runnable, int refresh) {
    // Clears both player groups and the land bar before running the caller's callback, so the
    // callback sees empty groups.
    return super.remove(
        () -> {
          this.clearPlayers();
          if (runnable != null) {
            runnable.run();
          }
        },
        refresh);
  }

  private void clearLandCapture() {
    container.getLandData().removeBossBar("cap_" + blockId);
  }

  /**
   * The groups are copied first because removeLandPlayer removes from them while the loop runs.
   * The final clears drop players who have no player data and so were skipped.
   */
  public final void clearPlayers() {
    updatePlayers(new ArrayList<>(invaders.getPlayers()));
    updatePlayers(new ArrayList<>(defenders.getPlayers()));
    this.clearLandCapture();
    invaders.clear();
    defenders.clear();
  }

  public void updateBossBars() {
    // For example, progress 30 of 60 gives 0.5 and the bars read 50 while invaders outnumber
    // defenders.
    float percent = this.progress / MAX_PROGRESS;
    int invaderAmount = this.getInvaders().size();
    int defenderAmount = this.getDefenders().size();

    String[] placeholders =
        {
            "{land}",
            "{progress}",
            "{invaders}",
            "{defenders}",
            "{x}",
            "{y}",
            "{z}",
            "{world}",
        };

    String[] replacements =
        {
            container.getLandData().getColorName(),
            "",
            String.valueOf(invaderAmount),
            String.valueOf(defenderAmount),
            String.valueOf(position.x),
            String.valueOf(position.y),
            String.valueOf(position.z),
            position.world.getName(),
        };

    // The invaders' bar always shows the raw capture fraction, even in the branch that reverses
    // the defenders' bar.
    invaders.setProgress(percent);

    if (invaderAmount > defenderAmount) {
      replacements[1] = String.valueOf((int) (percent * 100));
      defenders.setProgress(percent);
      invaders.sendBarMessage(
          "wars.capture.progress.invaders.invaders", placeholders, player -> replacements, null);

      defenders.sendBarMessage(
          "wars.capture.progress.invaders.defenders", placeholders, player -> replacements, null);

      // The land-wide bar goes only to land players who are not at any capture flag.
      container.getLandData().broadcastBarMessage(
          "cap_" + blockId,
          "wars.capture.progress.invaders.broadcast",
          placeholders,
          player -> replacements, null, percent,
          landPlayer -> ((LandPlayerBase) landPlayer).captureFlag == null, this.isChunkLoaded2());

    } else if (progress > 0) {
      // With invaders not ahead and progress left, the defenders' bar shows the reverse: progress
      // 45 gives 0.75, so the defenders see 25.
      percent = 1 - percent;
      replacements[1] = String.valueOf((int) (percent * 100));

      defenders.setProgress(percent);
      invaders.sendBarMessage(
          "wars.capture.progress.defenders.invaders", placeholders, player -> replacements, null);

      defenders.sendBarMessage(
          "wars.capture.progress.defenders.defenders",
          placeholders,
          player -> replacements,
          BarColor.GREEN);

      container.getLandData().broadcastBarMessage(
          "cap_" + blockId,
          "wars.capture.progress.defenders.broadcast",
          placeholders,
          player -> replacements, null, percent,
          landPlayer -> ((LandPlayerBase) landPlayer).captureFlag == null, this.isChunkLoaded2());
    } else {
      // At zero progress with no invader lead, both bars are full and the land-wide bar is left
      // unchanged.
      replacements[1] = "100";

      defenders.setProgress(1.0);
      invaders.setProgress(1.0);

      invaders.sendBarMessage(
          "wars.capture.none", placeholders, player -> replacements, BarColor.RED);

      defenders.sendBarMessage(
          "wars.capture.none", placeholders, player -> replacements, BarColor.GREEN);
    }
  }

  /**
   * Adds the player to the flag if they stand in its capture chunks, without a per-player bar
   * update.
   */
  private void removeWarPlayer(WarPlayer warPlayer) {
    if (isInside(warPlayer.getLandPlayer().getPlayer())) {
      enterPlayer((LandPlayerBase) warPlayer.getLandPlayer(), false);
    }
  }

  private void updatePlayers(Collection<Player> players) {
    if (players.isEmpty()) {
      return;
    }

    LandsDataManager db = Lands.getPlugin().getDatabase();
    boolean changed = false;

    for (Player player : players) {
      LandPlayerBase landPlayer = db.getPlayerData(player.getUniqueId());

      if (landPlayer == null) {
        continue;
      }

      // Stamps the player's lastEnterMessage time as they are removed; the bars are updated once
      // at the end if anyone was removed.
      landPlayer.lastEnterMessage = System.currentTimeMillis();

      if (removeLandPlayer(landPlayer, false)) {
        changed = true;
      }
    }

    if (changed) {
      updateBossBars();
    }
  }

  /**
   * The block change runs as a task at the flag's location and is skipped if the chunk is not
   * loaded by then. The remembered material is updated anyway.
   */
  private void setPaneMaterial(Material material) {
    if (this.paneMaterial == material) {
      return;
    }

    this.paneMaterial = material;
    LandsLogger.getScheduler()
        .runTaskAtLocation(this.position.toLocation(), () -> {
          if (!this.position.isChunkLoaded()) {
            return;
          }

          this.position.world.getBlockAt(this.position.x, this.position.y + 2, this.position.z)
              .setType(material);
        });
  }

  private void spawnFirework(Color color) {
    // Returns before scheduling anything while the cooldown since the last firework has not
    // passed.
    if (DateUtils.getDurationIn(this.lastFireworkTime, "s") < fireworkCooldown) {
      return;
    }

    LandsLogger.getScheduler()
        .runTaskAtLocation(position.toLocation(), () -> {
          this.lastFireworkTime = System.currentTimeMillis();
          // Spawns one block above the flag with a single effect of the given color and power 3.
          Firework firework = (Firework) position.world.spawnEntity(
              position.toLocation().add(0D, 1D, 0D),
              EntityType.FIREWORK);

          FireworkMeta meta = firework.getFireworkMeta();
          meta.addEffect(FireworkEffect.builder().withColor(color).build());
          meta.setPower(3);
          firework.setFireworkMeta(meta);
        });
  }

  @Override
  @NotNull
  public me.selsarel.lands.api.framework.blockutil.impl.BlockPosition getPosition() {
    return super.getPosition2();
  }
}
