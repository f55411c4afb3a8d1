/*
 * Models a war capture flag placed inside a land: an iron base with a beacon and a coloured pane
 * on top, plus a set of nearby claimed chunks that form its capture zone. canBeRemoved binds the
 * flag to the land's current war on its first call, picks the capturing team and collects the zone
 * chunks; without a war, a team or zone chunks, the flag removes itself. Players inside the zone
 * go into an invaders or a defenders boss bar group, and each refreshIfStale call moves the shared
 * progress value up or down by 5. When progress reaches captureTime, or a player breaks the flag,
 * breakCaptureFlag removes the block, updates stats, points and chunks, and notifies both sides.
 */
package me.selsarel.lands.war.captureflag;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import me.selsarel.lands.config.WarConfig;
import me.selsarel.lands.Lands;
import me.selsarel.lands.utils.DateUtils;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.core.location.ChunkPos2;
import me.selsarel.lands.core.location.CuboidRegion2;
import me.selsarel.lands.core.location.Position2;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.land.block.AbstractLandBlock;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.core.impl.visualizer.ChunkVisualizer;
import me.selsarel.lands.utils.EventUtils.EventBus;
import me.selsarel.lands.utils.LandsLog;
import me.selsarel.lands.utils.display.bossbar.group.BossBarGroup;
import me.selsarel.lands.utils.listener.types.ListenerType;
import me.selsarel.lands.api.events.ChunkDeleteEvent;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.events.war.captureflag.CaptureFlagBreakEvent;
import me.selsarel.lands.api.events.war.captureflag.CaptureFlagCapturedEvent;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.land.block.LandBlockType;
import me.selsarel.lands.api.land.block.removalreason.BlockRemovalReason;
import me.selsarel.lands.api.land.block.removalreason.LandBlockRemovalReason;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.WarStats;
import me.selsarel.lands.api.war.captureflag.CaptureFlag;
import me.selsarel.lands.api.war.enums.WarTeam;
import me.selsarel.lands.api.war.player.WarPlayer;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.boss.BarColor;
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
     * Target value for progress. Each refresh adds or subtracts 5, so with 60 a capture needs 12
     * refreshes while invaders outnumber defenders.
     */
    public static long captureTime = 60;
    /**
     * Minimum number of seconds between fireworks. spawnFirework skips only while the elapsed
     * seconds since lastFireworkTime are below this value.
     */
    public static long fireworkCooldown = 0;
    /**
     * Item dropped when a flag is removed with capture.drop enabled and all its blocks present. It
     * is cloned on each drop, so it must be set before that happens.
     */
    public static ItemStack flagItem = null;
    /**
     * Box from one block below and beside the flag position up to two blocks above it, which is 3
     * wide, 4 tall and 3 deep.
     */
    public final CuboidRegion2 area;
    /**
     * Team that captures this flag, set by canBeRemoved to the opposite of the land's own team.
     * Players on this team become invaders.
     */
    public WarTeam warTeam;
    public War war;
    /**
     * Boss bar group for players on warTeam inside the zone. Its membership also decides
     * isInvader.
     */
    public final BossBarGroup invaders;
    /**
     * Boss bar group for players inside the zone who are not on warTeam.
     */
    public final BossBarGroup defenders;
    /**
     * Epoch millis of the last spawned firework. It is written inside the scheduled task, so it
     * changes only once the firework is actually spawned.
     */
    public long lastFireworkTime;
    /**
     * Zone chunks, null until canBeRemoved binds a war. containsChunk and isPlayerInside read it
     * without a null check.
     */
    private Set<ChunkPos2> claimedChunks;
    /**
     * Capture progress, kept at or above 0 by changeProgress and moved in steps of 5 by
     * refreshIfStale.
     */
    private float progress;
    /**
     * Material last requested for the top pane, so repeated requests for the same colour skip the
     * world update. It starts as GLASS_PANE, which matches neither colour, so the first change
     * always applies.
     */
    private Material blockMaterial = Material.GLASS_PANE;

    @Override
    public WarTeam getTeam() {
        return warTeam;
    }

    @Override
    public boolean containsBlock(int x, int y, int z) {
        return super.containsBlock(x, y, z);
    }

    public CaptureFlagBlock(@NotNull LandContainer container, @NotNull BlockPosition position) {
        // The block id is built from the coordinates, so a flag at 10,64,-20 gets
        // "captureflag_10-64--20". The boss bar ids below derive from it.
        super("captureflag_" + position.x + "-" + position.y + "-" + position.z, container, position);

        this.invaders = BossBarGroup.create("" + blockId + "_i", context -> true);
        this.defenders = BossBarGroup.create("" + blockId + "_d", context -> true);
        // Box spans x-1..x+1, y-1..y+2 and z-1..z+1 around the flag position.
        this.area = new CuboidRegion2(
                new Position2(position.world, position.x - 1, position.y - 1, position.z - 1),
                new Position2(position.world, position.x + 1, position.y + 2, position.z + 1));
        this.cachePositions();
    }

    /**
     * Collects the claimed chunks around a flag that no other capture flag occupies. block may be
     * null, and then any flag in the centre chunk disqualifies it. A radius of 0 or below yields
     * an empty set.
     */
    public static Set<ChunkPos2> findChunks(@Nullable CaptureFlagBlock block, @NotNull LandContainer container, @NotNull BlockPosition position) {
        Set<ChunkPos2> chunks = new HashSet<>();
        WarConfig config = WarConfig.getInstance();
        // Radius counts the centre chunk, so 1 means only the flag's own chunk.
        int radius = config.getInt("capture.radius");

        if (radius == 1) {
            // Shifting right by 4 floor-divides a block coordinate by 16 to get the chunk
            // coordinate, including for negatives (-1 >> 4 is -1).
            ChunkPos2 chunk = container.getChunk(position.x >> 4, position.z >> 4);

            // A null chunk means the container does not claim it, so it is left out.
            if (chunk != null) {
                boolean free = true;

                // Only flags other than block itself mark the chunk as taken. This lets a flag
                // recompute its own zone.
                for (AbstractLandBlock entry : container.getLandBlocksAt(LandBlockType.CAPTURE_FLAG, chunk.x, chunk.z, false)) {
                    if (!entry.equals(block)) {
                        free = false;
                        break;
                    }
                }

                if (free) {
                    chunks.add(chunk);
                }
            }
        } else if (radius > 1) {
            // Turns the radius into an offset from the centre chunk. A radius of 3 becomes 2 and
            // scans a 5x5 square of chunks.
            radius--;
            int chunkX = position.x >> 4;
            int chunkZ = position.z >> 4;

            for (int x = chunkX - radius; x <= chunkX + radius; x++) {
                for (int z = chunkZ - radius; z <= chunkZ + radius; z++) {
                    ChunkPos2 chunk = container.getChunk(x, z);

                    if (chunk != null) {
                        // is area free of other capture flags?
                        Collection<AbstractLandBlock> blocks = container.getLandBlocksAt(LandBlockType.CAPTURE_FLAG, x, z, false);

                        // Here any capture flag in the chunk excludes it, with no exception for
                        // block.
                        if (blocks.isEmpty()) {
                            chunks.add(chunk);
                        }
                    }
                }
            }
        }

        return chunks;
    }

    @Override
    @NotNull
    protected Location getHologramLocation() {
        return position.toLocation();
    }

    @Override
    @NotNull
    public List<BlockEntry> getBlockEntries() {
        // Produces 11 entries: a 3x3 iron layer at the flag's y, a beacon one block above its
        // centre and a pane two above.
        List<BlockEntry> entries = new ArrayList<>();

        int posY = position.y;
        for (int x = position.x - 1; x <= position.x + 1; x++) {
            for (int z = position.z - 1; z <= position.z + 1; z++) {
                BlockPosition pos = new BlockPosition(container.world.bukkitWorld, x, posY, z);
                entries.add(new BlockEntry(pos, Material.IRON_BLOCK));
            }
        }

        entries.add(new BlockEntry(new BlockPosition(container.world.bukkitWorld, position.x, position.y + 1, position.z), Material.BEACON));
        // Pane colour follows the same rule as changeProgress: red while progress is above 0, lime
        // at 0.
        entries.add(new BlockEntry(new BlockPosition(container.world.bukkitWorld, position.x, position.y + 2, position.z), progress > 0.0F ? Material.RED_STAINED_GLASS_PANE : Material.LIME_STAINED_GLASS_PANE));
        return entries;
    }

    @Override
    @NotNull
    public Material getMainMaterial() {
        return Material.BEACON;
    }

    @Override
    public boolean canBeRemoved() {
        // An already bound war short-circuits to true, so the binding below runs at most once per
        // successful call.
        if (this.war != null) {
            return true;
        } else {
            // First call: looks up the land's war and derives the team and zone. Any failure falls
            // through to removal with BLOCK_INVALID and returns false.
            this.war = this.container.land.getWar();
            if (this.war != null) {
                WarTeam team = this.war.getTeam(this.container.land);
                if (team != WarTeam.NEUTRAL) {
                    // The flag's land defends it, so the capturing side is its opposite. For a
                    // defending land, warTeam becomes ATTACKER.
                    this.warTeam = team.getOpposite();
                    this.claimedChunks = findChunks(this, this.container, this.position);
                    // A flag whose surrounding chunks are all unclaimed or already hold other
                    // flags has no zone and is removed.
                    if (!this.claimedChunks.isEmpty()) {
                        // Both bars stay inactive while online players of both sides who already
                        // stand in the zone are entered and the first progress is computed. They
                        // are switched on afterwards.
                        this.invaders.setActive(false);
                        this.defenders.setActive(false);
                        this.war.getOnlineAttackers().forEach(this::enterWarPlayer);
                        this.war.getOnlineDefenders().forEach(this::enterWarPlayer);
                        this.updateProgress();
                        this.invaders.setActive(true);
                        this.defenders.setActive(true);
                        return true;
                    }
                }
            }

            // Removes immediately (delay 0) with no player and no follow-up runnable.
            this.remove(null, BlockRemovalReason.BLOCK_INVALID, null, 0);
            return false;
        }
    }

    @Override
    public void removeBlock() {
        // Removes without a player or follow-up runnable after a delay of 2.
        super.removeWithDelay(null, null, 2);
    }

    /**
     * Offline players (null Player) are ignored. captureFlag is set before the group is joined, so
     * the broadcast bar filter in updateProgress excludes this player.
     */
    public void playerEnter(PlayerLandData player) {
        Player p = player.getPlayer();
        if (p != null) {
            player.captureFlag = this;
            // Players on warTeam join the invaders; everyone else, including neutral players,
            // joins the defenders. Progress is redrawn only when add reports a new member.
            if (war.getTeam(player) == this.warTeam) {
                if (this.invaders.add(player)) {
                    this.updateProgress();
                }
            } else if (this.defenders.add(player)) {
                // Defenders also get the land's own boss bars refreshed, since the land's
                // broadcast bar skips players who are at a flag.
                container.land.updateBossBarsFor(p);
                this.updateProgress();
            }

            // Visualize the claimed chunks when walking into the captureflag area
            new ChunkVisualizer(player, claimedChunks);
        }
    }

    /**
     * Clamps at 0 and recolours the top pane only when progress crosses zero. Going from 5 with -5
     * reaches 0, which turns the pane lime and removes the land's broadcast bar; from 0 with +5 it
     * turns red; from 0 with -5 nothing changes.
     */
    public void changeProgress(int change) {
        final float oldProgress = progress;
        progress = Math.max(progress + change, 0.0F);

        if (progress == 0.0F && oldProgress > 0.0F) {
            setBlockMaterial(Material.LIME_STAINED_GLASS_PANE);
            this.container.land.removeBossBar("cap_" + this.blockId);
        } else if (progress > 0.0F && oldProgress == 0.0F) {
            setBlockMaterial(Material.RED_STAINED_GLASS_PANE);
        }

        this.updateProgress();
    }

    @Override
    public boolean breakCaptureFlag(@Nullable LandPlayer player, boolean warActive, boolean destroy, boolean destroySnapshot, CaptureFlagBreakEvent.BreakReason breakReason) {
        // Convenience overload that always allows the war to end when the losing side runs out of
        // chunks.
        return breakCaptureFlag(player, warActive, destroy, true, destroySnapshot, breakReason);
    }

    @Override
    public boolean breakCaptureFlag(@Nullable LandPlayer player, boolean warActive, boolean destroy, boolean endWar, boolean destroySnapshot, CaptureFlagBreakEvent.BreakReason breakReason) {
        Lands plugin = Lands.getPlugin();
        // Evaluated before scheduling because removal calls clearPlayers, which empties the
        // invaders group before the runnable runs.
        final boolean invader = player != null && isInvader(player.getPlayer());

        // Removal runs on the scheduler at the flag's location with a delay of 2. The runnable
        // runs after removal, and the method returns true without waiting for it.
        LandsLog.getScheduler().runTaskAtLocation(this.position.toLocation(), () -> remove(player, breakReason, () -> {
            this.clearPlayers();

            final String[] mapKeys;
            final String[] mapValues;
            final WarConfig config = WarConfig.getInstance();

            // With warActive false, no stats, chunks or messages change; only the item drop below
            // applies.
            if (warActive) {
                // destroy marks a completed capture. The capturing team's war stats and its
                // holder's lasting stats each gain one capture.
                if (destroy) { // Captured
                    if (this.warTeam == WarTeam.ATTACKER) { // Attackers

                        WarStats warInvaders = this.war.getAttackerStats();
                        warInvaders.setCaptures(warInvaders.getCaptures() + 1);

                        WarStats statsInvaders = this.war.getAttacker().getStats();
                        statsInvaders.setCaptures(statsInvaders.getCaptures() + 1);
                    } else {
                        WarStats warDefenders = this.war.getDefenderStats();
                        warDefenders.setCaptures(warDefenders.getCaptures() + 1);

                        WarStats statsDefenders = this.war.getDefender().getStats();
                        statsDefenders.setCaptures(statsDefenders.getCaptures() + 1);
                    }

                    // The capturing side, whose war name fills {object} in the success messages.
                    MemberHolder memberHolder = this.war.getMemberHolder(this.warTeam);
                    Collection<CompletableFuture<ChunkPos2>> chunkFutures = new ArrayList<>();

                    boolean transfer = config.getBoolean("capture.claim");

                    // Claiming also requires unclaiming first, so either setting triggers the
                    // unclaim pass. The land is found through the database by the flag's position.
                    if (config.getBoolean("capture.unclaim") || transfer) { // When captured, unclaim the chunks
                        LandContainer defenderLand = plugin.getDatabase().getChunk(this.position);

                        if (defenderLand != null) {
                            int radius = config.getInt("capture.radius");

                            // Unlike findChunks, every chunk in the square is targeted, whether it
                            // holds another flag or not. Each attempt adds one future that yields
                            // the freed chunk.
                            if (radius == 1) {
                                chunkFutures.add(defenderLand.unclaimChunkAsync(
                                        null,
                                        DeleteReason.WAR_CAPTURED,
                                        ChunkDeleteEvent.UnclaimType.DEFAULT,
                                        position.x >> 4,
                                        position.z >> 4,
                                        true,
                                        true));
                            } else if (radius > 1) {
                                // Same offset conversion as in findChunks: radius 2 covers a 3x3
                                // square, giving 9 futures.
                                radius--;
                                int chunkX = position.x >> 4;
                                int chunkZ = position.z >> 4;

                                for (int x = chunkX - radius; x <= chunkX + radius; x++) {
                                    for (int z = chunkZ - radius; z <= chunkZ + radius; z++) {
                                        chunkFutures.add(defenderLand.unclaimChunkAsync(
                                                null,
                                                DeleteReason.WAR_CAPTURED,
                                                ChunkDeleteEvent.UnclaimType.DEFAULT,
                                                x, z, true, true));
                                    }
                                }
                            }
                        }

                        MemberHolder attacker = this.war.getMemberHolder(this.warTeam);

                        // claim chunks if enabled in config
                        if (transfer) {
                            // For a nation, the captured chunks go to its capital land; any other
                            // holder is cast to a land directly.
                            ClaimedLand capital = attacker.getType() == HolderType.NATION ? ((NationImpl) attacker).getCapitalLand() : (ClaimedLand) attacker;
                            // Free claim slots on the receiving land. With a limit of 50 and 48
                            // chunks claimed, this starts at 2.
                            AtomicInteger processed = new AtomicInteger(capital.getMaxChunks() - capital.getChunksAmount());

                            for (CompletableFuture<ChunkPos2> chunkFuture : chunkFutures) {
                                // when the max chunks is reached for attacker, stop trying to claim chunks
                                if (processed.get() > 0) {
                                    ChunkPos2 chunk = chunkFuture.join();

                                    // A null chunk means nothing was unclaimed there, so there is
                                    // nothing to claim.
                                    if (chunk != null) {
                                        capital.claimChunks(
                                                null,
                                                chunk.getWorld(),
                                                chunk.x,
                                                chunk.z,
                                                false,
                                                false,
                                                true)
                                                .thenAccept(land -> {
                                                    if (land != null) {
                                                        processed.getAndDecrement();
                                                    }
                                                });
                                    }
                                }
                            }
                        }

                        // The war ends only when allowed and the flag owner's side reports zero
                        // chunks at this point.
                        if (endWar && this.war.getMemberHolder(this.warTeam.getOpposite()).getChunksAmount() == 0) {
                            this.war.end();
                        }
                    }

                    String landColorName = container.land.getColorName();
                    mapKeys = new String[]{"{object}", "{land}", "{points}", "{chunks}"};
                    // {chunks} is the number of unclaim attempts, not confirmed changes, and is 0
                    // when neither unclaim nor claim is enabled. {points} is read from config for
                    // display.
                    mapValues = new String[]{memberHolder.getWarName(), landColorName, String.valueOf(config.getInt("points.capture-block.capture")), String.valueOf(chunkFutures.size())};

                    plugin.getDatabase();
                    // The capturing team gets the invader text and the other team gets the
                    // defender text, whichever side warTeam is.
                    if (this.warTeam == WarTeam.ATTACKER) {
                        this.war.getOnlineAttackers().forEach(remaining -> remaining.getLandPlayer().sendMessage("wars.capture.success.invader", mapKeys, mapValues));
                        this.war.getOnlineDefenders().forEach(remaining -> remaining.getLandPlayer().sendMessage("wars.capture.success.defender", mapKeys, mapValues));
                    } else {
                        this.war.getOnlineDefenders().forEach(remaining -> remaining.getLandPlayer().sendMessage("wars.capture.success.invader", mapKeys, mapValues));
                        this.war.getOnlineAttackers().forEach(remaining -> remaining.getLandPlayer().sendMessage("wars.capture.success.defender", mapKeys, mapValues));
                    }
                } else if (player != null) { // block break
                    int points;

                    if (invader) {
                        points = 0;
                    } else {
                        points = config.getInt("points.capture-block." + (destroySnapshot ? "explode" : "break"));
                        this.war.getStats(this.warTeam.getOpposite()).modifyPoints(points);
                    }

                    String landColorName = this.container.getLand2().getColorName();

                    mapKeys = new String[]{"{land}", "{points}"};
                    mapValues = new String[]{landColorName, String.valueOf(points)};

                    // Messages go to all online members of each holder, not only war participants
                    // in the zone.
                    if (this.warTeam == WarTeam.ATTACKER) {
                        this.war.getAttacker().getOnlineLandPlayers().forEach(aPlayer -> aPlayer.sendMessage("wars.capture.destroy.invader", mapKeys, mapValues));
                        this.war.getDefender().getOnlineLandPlayers().forEach(aPlayer -> aPlayer.sendMessage("wars.capture.destroy.defender", mapKeys, mapValues));

                    } else {
                        this.war.getDefender().getOnlineLandPlayers().forEach(aPlayer -> aPlayer.sendMessage("wars.capture.destroy.invader", mapKeys, mapValues));
                        this.war.getAttacker().getOnlineLandPlayers().forEach(aPlayer -> aPlayer.sendMessage("wars.capture.destroy.defender", mapKeys, mapValues));
                    }
                }
            }

            boolean all;

            // hasAllBlocks is consulted only for a loaded chunk, so an unloaded flag never drops
            // the item.
            if (this.position.isChunkLoaded()) {
                all = this.hasAllBlocks();
            } else {
                all = false;
            }

            if (config.getBoolean("capture.drop") && all) {
                // Drops at the flag's base position.
                this.position.world.dropItem(new Location(this.position.world, this.position.x, this.position.y, this.position.z), flagItem.clone());
            }
        }, 2));

        return true;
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
        // Progress as 0 to 100. With captureTime 60, a progress of 30 gives 50.
        return (progress / captureTime) * 100;
    }

    public boolean hasDefenders() {
        return !defenders.getPlayers().isEmpty();
    }

    public boolean hasInvaders() {
        return !invaders.getPlayers().isEmpty();
    }

    public boolean containsChunk(@NotNull ChunkPos2 chunk) {
        // Valid only after canBeRemoved has set claimedChunks.
        return claimedChunks.contains(chunk);
    }

    public boolean isPlayerInside(Player player) {
        Location location = player.getLocation();
        // Uses the chunk of the player's block position. A chunk not claimed by this container
        // means outside.
        ChunkPos2 chunk = container.getChunk(location.getBlockX() >> 4, location.getBlockZ() >> 4);

        if (chunk == null) {
            return false;
        }

        return claimedChunks.contains(chunk);
    }

    public boolean isInvader(Player player) {
        return this.invaders.getPlayers().contains(player);
    }

    public boolean isDefender(Player player) {
        return this.defenders.getPlayers().contains(player);
    }

    /**
     * Removes the player from whichever group holds them; a former defender gets the land bars
     * restored. captureFlag is cleared and the CAPTURE listener added even when the player was in
     * neither group.
     */
    public void playerLeave(PlayerLandData player, boolean sendMessage) {
        Player p = player.getPlayer();

        if (this.defenders.remove(p)) {
            container.land.updateBossBars(player);
            this.updateProgress();
        } else if (this.invaders.remove(p)) {
            this.updateProgress();
        }

        player.captureFlag = null;
        player.addListener(ListenerType.CAPTURE);
    }

    @Override
    public void atUnload() {
        // Empties both groups and the broadcast bar when the flag is unloaded.
        this.clearPlayers();
    }

    @Override
    @NotNull
    public War getWar() {
        return war;
    }

    @Override
    public void setAffectedPlayers(@NotNull String prefix, ImmutableMap.@NotNull Builder<String, Collection<UUID>> builder) {
        // Keys get the given prefix, so with "flag_" they become "flag_invaders" and
        // "flag_defenders", each holding player UUIDs.
        builder.put(prefix + "invaders", getInvaders().stream().map(Player::getUniqueId).collect(Collectors.toList()));
        builder.put(prefix + "defenders", getDefenders().stream().map(Player::getUniqueId).collect(Collectors.toList()));
    }

    @Override
    public void setExpressionVariables(@NotNull String prefix, ImmutableMap.@NotNull Builder<String, Object> builder, @Nullable UUID uuid) {
        builder.put(prefix + "block_x", this.position.x)
                .put(prefix + "block_y", this.position.y)
                .put(prefix + "block_world", this.position.world.getName());
    }

    @Override
    public BlockPosition toCenter(@NotNull BlockPosition position) {
        // One block above the given position, which is the beacon's level when given the flag
        // position.
        return new BlockPosition(position.world, position.x, position.y + 1, position.z);
    }

    @Override
    @Nullable
    protected List<String> getHologramLines() {
        return null;
    }

    @Override
    public void refreshIfStale() {
        // Runs the capture step. If any invader is in the zone but the land has fewer online
        // players than LandsWar.minDefenders, invaders are only told, and progress stays.
        super.refreshIfStale();

        Collection<Player> invaders = this.getInvaders();
        if (!invaders.isEmpty()) {
            int online = this.container.land.getOnlineLandPlayers().size();
            if (online < LandsWar.minDefenders) {
                AbstractLandsStorage db = Lands.getPlugin().getDatabase();
                String[] mapKeys = new String[]{"{min}", "{land}"};
                String[] mapValues = new String[]{String.valueOf(LandsWar.minDefenders), this.container.land.getColorName()};
                invaders.forEach(player -> db.getPlayerOrDefault(player).sendMessage("wars.capture.online", mapKeys, mapValues));

            } else if (invaders.size() > this.getDefenders().size()) {
                if (this.progress + 5.0F >= captureTime) {
                    CaptureFlagCapturedEvent event = new CaptureFlagCapturedEvent(this);

                    if (!EventBus.callAndIsCancelled(event)) {
                        changeProgress(5);
                        this.breakCaptureFlag(null, true, true, false, CaptureFlagBreakEvent.BreakReason.CAPTURED);
                    }
                } else {
                    changeProgress(5);
                    spawnFirework(Color.RED);
                }

                // Returning here skips restoreCenterBlock on every invader-advantage path,
                // including a cancelled capture event.
                return;

            } else {
                // As many or more defenders as invaders, with invaders present: progress falls by
                // 5, clamped at 0, with a lime firework.
                changeProgress(-5);
                spawnFirework(Color.LIME);
            }
        } else if (progress > 0.0F) {
            // An empty zone lets leftover progress decay by 5 per refresh.
            changeProgress(-5);
            spawnFirework(Color.LIME);
        }

        restoreCenterBlock();
    }

    @Override
    public void onBlockBreak(BlockBreakEvent event) {
        // The vanilla break is always cancelled, so the flag disappears only through
        // breakCaptureFlag. A disabled flag ignores breaks entirely.
        event.setCancelled(true);
        if (!isEnabled()) return;
        Collection<Player> invaders = this.getInvaders();

        // While invaders occupy the zone, only one of them may break it; others are told how many
        // invaders are present.
        if (invaders.size() != 0 && !this.isInvader(event.getPlayer())) {
            AbstractLandsStorage db = Lands.getPlugin().getDatabase();
            final String[] mapKeys = {"{players}"};
            final String[] mapValues = {String.valueOf(invaders.size())};

            db.getPlayerOrDefault(event.getPlayer()).sendMessage("wars.capture.destroy.presense", mapKeys, mapValues);
        } else {
            // warActive true with destroy false takes the break-points path; destroySnapshot false
            // selects the "break" points value.
            breakCaptureFlag(Lands.getPlugin().getDatabase().getPlayerOrDefault(event.getPlayer()), true, false, false, CaptureFlagBreakEvent.BreakReason.BLOCK_BREAK);
        }
    }

    @Override
    public void onInteract(PlayerInteractEvent event) {
        // Only right clicks on the block are cancelled; left clicks and other actions pass
        // through.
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
    public boolean remove(@Nullable LandPlayer player, @NotNull LandBlockRemovalReason reason, @Nullable Runnable runnable, int delay) {
        // Wraps the caller's runnable so groups are emptied before it runs. breakCaptureFlag
        // relies on this order.
        return super.remove(player, reason, () -> {
            clearPlayers();

            if (runnable != null) {
                runnable.run();
            }
        }, delay);
    }

    public final void clearPlayers() {
        // Copies are iterated because playerLeave removes each player from the group being walked.
        this.leavePlayers(new ArrayList<>(this.invaders.getPlayers()));
        this.leavePlayers(new ArrayList<>(this.defenders.getPlayers()));
        this.container.land.removeBossBar("cap_" + this.blockId);
        this.invaders.clear();
        this.defenders.clear();
    }

    public void updateProgress() {
        // Fraction of the capture done. With captureTime 60 and progress 45 this is 0.75.
        float percent = progress / captureTime; // between 0 & 1

        int invaders = this.getInvaders().size();
        int defenders = this.getDefenders().size();

        String[] mapKeys = new String[]{"{land}", "{progress}", "{invaders}", "{defenders}", "{x}", "{y}", "{z}", "{world}"};
        String[] mapValues = new String[]{this.container.land.getColorName(), "", String.valueOf(invaders), String.valueOf(defenders), String.valueOf(this.position.x), String.valueOf(this.position.y), String.valueOf(this.position.z), this.position.world.getName()};

        // The invaders' bar always shows capture progress; only the defenders' bar and the titles
        // depend on who is ahead.
        this.invaders.setProgress(percent);

        // With invaders ahead at 0.75, both bars show 0.75 and {progress} is 75. The broadcast bar
        // reaches land players who are not at any flag.
        if (invaders > defenders) { // there are more invaders
            mapValues[1] = String.valueOf((int) (percent * 100));

            this.defenders.setProgress(percent);
            this.invaders.setTitle("wars.capture.progress.invaders.invaders", mapKeys, recipient -> mapValues, null);
            this.defenders.setTitle("wars.capture.progress.invaders.defenders", mapKeys, recipient -> mapValues, null);
            this.container.land.showBossBar("cap_" + this.blockId, "wars.capture.progress.invaders.broadcast", mapKeys, recipient -> mapValues, null, percent, player -> ((PlayerLandData) player).captureFlag == null);

        } else { // at least as many defenders as invaders
            // Defenders hold or outnumber but progress remains: their bar shows what is left to
            // win back, so 0.75 becomes 0.25 and {progress} 25.
            if (progress > 0.0F) {
                float backPercent = 1.0F - percent;
                mapValues[1] = String.valueOf((int) (backPercent * 100));

                this.defenders.setProgress(backPercent);
                this.invaders.setTitle("wars.capture.progress.defenders.invaders", mapKeys, recipient -> mapValues, null);
                this.defenders.setTitle("wars.capture.progress.defenders.defenders", mapKeys, recipient -> mapValues, BarColor.GREEN);
                this.container.land.showBossBar("cap_" + this.blockId, "wars.capture.progress.defenders.broadcast", mapKeys, recipient -> mapValues, null, backPercent, player -> ((PlayerLandData) player).captureFlag == null);
            } else {
                // No progress: full green defender bar, {progress} 100, and no broadcast bar
                // update.
                mapValues[1] = "100";

                this.defenders.setProgress(1.0);
                this.invaders.setTitle("wars.capture.none", mapKeys, recipient -> mapValues, null);
                this.defenders.setTitle("wars.capture.none", mapKeys, recipient -> mapValues, BarColor.GREEN);
            }
        }
    }

    /**
     * Adds an online war participant only if they already stand in one of the zone chunks.
     */
    private void enterWarPlayer(WarPlayer warPlayer) {
        if (isPlayerInside(warPlayer.getLandPlayer().getPlayer())) {
            this.playerEnter((PlayerLandData) warPlayer.getLandPlayer());
        }
    }

    private void leavePlayers(Collection<Player> players) {
        AbstractLandsStorage db = Lands.getPlugin().getDatabase();

        for (Player player : players) {
            // Players without cached data are skipped, leaving them in the group until the group
            // is cleared.
            PlayerLandData data = db.getCachedPlayer(player.getUniqueId());

            if (data == null) {
                continue;
            }

            // Stamps lastEnterMessage with the current time before leaving.
            data.lastEnterMessage = System.currentTimeMillis();
            this.playerLeave(data, false);
        }
    }

    private void setBlockMaterial(Material material) {
        // The field updates at once, but the world change is scheduled at the flag's location and
        // dropped if the chunk is not loaded then.
        if (this.blockMaterial == material) return;
        this.blockMaterial = material;

        LandsLog.getScheduler().runTaskAtLocation(this.position.toLocation(), () -> {
            if (!this.position.isChunkLoaded()) {
                return;
            }

            // Same pane block that getBlockEntries lists at y+2.
            this.position.world.getBlockAt(this.position.x, this.position.y + 2, this.position.z).setType(material);
        });
    }

    private void spawnFirework(Color color) {
        // Cooldown uses whole elapsed seconds from lastFireworkTime.
        if (DateUtils.getDurationIn(this.lastFireworkTime, "s") < fireworkCooldown) {
            return;
        }

        LandsLog.getScheduler().runTaskAtLocation(this.position.toLocation(), () -> {
            lastFireworkTime = System.currentTimeMillis();

            // Spawned one block above the flag position, with a single effect in the given colour
            // and power 3.
            Firework firework = ((Firework) this.position.world.spawnEntity(this.position.toLocation().add(0.0D, 1.0D, 0.0D), EntityType.FIREWORK));
            FireworkMeta meta = firework.getFireworkMeta();

            meta.addEffect(FireworkEffect.builder()
                    .withColor(color)
                    .build());

            meta.setPower(3);
            firework.setFireworkMeta(meta);
        });
    }

    @Override
    @NotNull
    public me.selsarel.lands.api.framework.blockutil.BlockPosition getPosition() {
        // Delegates to getPosition2 to return the API position type.
        return super.getPosition2();
    }
}
