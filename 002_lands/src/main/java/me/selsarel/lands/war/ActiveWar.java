/*
 * Tracks a running war between an attacking and a defending member holder: one stats object per
 * side, maps of online participants keyed by UUID, and the materials that may still be broken or
 * placed. Players enter the maps through addOnlinePlayer and leave through removeOnlinePlayer,
 * which can delay removing a team's last online player. hasFlag uses those sides plus config to
 * allow or deny actions on war land. endWar notifies both sides, fires a WarEndEvent and grants
 * shields; for a normal result it also updates win and defeat counts, breaks flags, runs
 * configured console commands and moves money from loser to winner. delete breaks every capture
 * flag, detaches the war everywhere through cleanUp, then hands over to the parent delete.
 */
package me.selsarel.lands.war;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.util.config.value.TributeType;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.sync.event.EventKey;
import me.selsarel.lands.Lands;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.impl.inbox.LandsInboxMessage;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.sync.event.war.WarStatsData;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.Config;
import me.selsarel.lands.util.ChunkCosts;
import me.selsarel.lands.util.DateUtils;
import me.selsarel.lands.war.declaration.AbstractWar;
import me.selsarel.lands.integration.map.WebMapIntegration;
import me.selsarel.lands.api.events.war.WarEndEvent;
import me.selsarel.lands.api.events.war.captureflag.CaptureFlagBreakEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.framework.utils.Checks;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.block.LandBlockType;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.war.ActiveWarStats;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.WarStats;
import me.selsarel.lands.api.war.captureflag.CaptureFlag;
import me.selsarel.lands.api.war.enums.WarResult;
import me.selsarel.lands.api.war.enums.WarSetting;
import me.selsarel.lands.api.war.enums.WarTeam;
import me.selsarel.lands.api.war.player.WarPlayer;

import net.md_5.bungee.api.ChatColor;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * As a ChangeSaveable it carries a dirty flag and a last-save time, and compareToSave orders
 * instances by that time.
 */
public class ActiveWar extends AbstractWar implements ChangeSaveable, War {
    /**
     * Set at construction, so a new instance counts as saved at the moment it was built;
     * setChangeSaveTime moves it forward after each completed save.
     */
    private long lastChangeSaveTime = System.currentTimeMillis();
    /**
     * Static, so the value is shared by every war. hasFlag denies a player without bypass
     * permission when the claim has fewer online land players than this; zero or less turns the
     * check off. Example: with 2 and one online player in the claim, the action is denied.
     */
    public static int minDefenders = 2;
    /**
     * Public and replaceable through updateStats; whichever object is stored here has had setWar
     * called with this war first.
     */
    public ActiveWarStatsData attackerStats;
    public ActiveWarStatsData defenderStats;
    /**
     * Keyed by player UUID. addOnlinePlayer puts a new UUID into one of the two maps and removes
     * it from the other, so teamOf and getWarPlayer find at most one entry for it.
     */
    private final HashMap<UUID, ScoreboardWarPlayer> defenders = new HashMap<>();
    private final HashMap<UUID, ScoreboardWarPlayer> attackers = new HashMap<>();
    /**
     * Taken from Config in the constructor; hasFlag lets a material listed here be broken (or
     * placed, for the next field) even when the flag is otherwise off in war.
     */
    private final Set<Material> blockBreakMaterials;
    private final Set<Material> blockPlaceMaterials;

    /**
     * Elapsed time for getTimeLeft, isEndingSoon and notifyEnd is measured in seconds from this
     * value; setStarted changes this Timestamp in place rather than replacing it.
     */
    public Timestamp started;
    /**
     * Dirty flag: set by setSaveChange, cleared by setChangeSaveTime once a save completes;
     * saveAndPublishToRedis does nothing while it is false.
     */
    private boolean saveChange;

    @Override
    public final void updateStats(ActiveWarStats attackerStatsIn, ActiveWarStats defenderStatsIn) {
        // Only ActiveWarStatsData instances are accepted; any other ActiveWarStats implementation causes a
        // ClassCastException.
        ActiveWarStatsData attackerStats = (ActiveWarStatsData) attackerStatsIn;
        ActiveWarStatsData defenderStats = (ActiveWarStatsData) defenderStatsIn;

        // Both incoming stats objects are pointed at this war before they replace the current
        // fields.
        attackerStats.setWar(this);
        defenderStats.setWar(this);

        this.attackerStats = attackerStats;
        this.defenderStats = defenderStats;
    }

    /**
     * Starts a brand-new war: no stored stats on either side and a start time of now.
     */
    public ActiveWar(AbstractMemberHolder attacker, AbstractMemberHolder defender, double tribute) {
        this(attacker, defender, null, null, new Timestamp(System.currentTimeMillis()), tribute);
    }

    public ActiveWar(
            @NotNull AbstractMemberHolder attacker,
            @NotNull AbstractMemberHolder defender,
            @Nullable ActiveWarStatsData attackerStats,
            @Nullable ActiveWarStatsData defenderStats,
            Timestamp started,
            double tribute
    ) {
        super(attacker, defender, tribute);

        this.started = started;

        // Null means no stored stats, so a fresh object is made; its war link is set just below,
        // together with the supplied ones.
        this.attackerStats = attackerStats != null ? attackerStats : new ActiveWarStatsData(null);
        this.defenderStats = defenderStats != null ? defenderStats : new ActiveWarStatsData(null);

        this.attackerStats.setWar(this);
        this.defenderStats.setWar(this);

        final Config config = Config.getInstance();
        this.blockBreakMaterials = config.getBlockBreakList();
        this.blockPlaceMaterials = config.getBlockPlaceList();
    }

    @Override
    public void addOnlinePlayer(@NotNull LandPlayer landPlayer) {
        // Throws a NullPointerException when the land player has no online Bukkit player.
        final Player player = Objects.requireNonNull(landPlayer.getPlayer(), "Player can't be null.");
        final UUID uuid = player.getUniqueId();
        final WarTeam team;

        // A UUID already in a map keeps its recorded team; only unknown players are classified
        // through getTeamOf, and a neutral result returns before any tracking, nametag or web map
        // change.
        if (attackers.containsKey(uuid)) {
            team = WarTeam.ATTACKER;
        } else if (defenders.containsKey(uuid)) {
            team = WarTeam.DEFENDER;
        } else {
            team = this.getTeamOf(landPlayer);

            if (team == WarTeam.NEUTRAL) {
                return;
            }

            if (team == WarTeam.ATTACKER) {
                if (!attackers.containsKey(uuid)) {
                    attackers.put(uuid, new ScoreboardWarPlayer((LandPlayerBase) landPlayer));
                    // Dropping the UUID from the other map keeps each player on one side only.
                    defenders.remove(uuid);
                }
            } else {
                if (!defenders.containsKey(uuid)) {
                    defenders.put(uuid, new ScoreboardWarPlayer((LandPlayerBase) landPlayer));
                    attackers.remove(uuid);
                }
            }
        }

        // Runs for new and already tracked players alike, so a returning player gets their
        // scoreboard back.
        ActiveWar.updateNametag(this, (LandPlayerBase) landPlayer, team);

        // web maps
        if (Config.webMapsEnabled) {
            for (WebMapIntegration map : Lands.getPlugin().webMaps) {
                try {
                    map.hidePlayer(player);
                } catch (Throwable error) {
                    LandsLogger.error("Failed to hide player in " + map.getName() + ".", error);
                }
            }
        }
    }

    /**
     * Compares kills only, not points. On equal kills this is false, so getLoser returns the
     * attacker; for example 3 kills against 3 makes the attacker the loser here.
     */
    public boolean isAttackerWinning() {
        return this.attackerStats.getKills() > this.defenderStats.getKills();
    }

    /**
     * Builds one future per capture flag, completed with the flag's land container after its break
     * finishes. Each break is scheduled at the flag's location through runTaskAtLocation, so the
     * futures complete later; with no flags the collection is empty.
     */
    public final Collection<CompletableFuture<LandContainer>> breakAllCaptureFlags() {
        final Collection<CompletableFuture<LandContainer>> futures = new ArrayList<>();

        getCaptureFlags().forEach((cap) -> {
            final CompletableFuture<LandContainer> future = new CompletableFuture<>();
            futures.add(future);

            LandsLogger.getScheduler().runTaskAtLocation(cap.getPosition().toLocation(), () -> {
                // Breaks with reason WAR_END and no breaking player; the land container is read
                // only once the break future has run.
                cap.breakCaptureFlag(null, false, false, false, false, CaptureFlagBreakEvent.BreakReason.WAR_END).thenRun(() -> {
                    future.complete(((CaptureFlagBlock) cap).getLandContainer());
                });
            });
        });

        return futures;
    }

    /**
     * Static so it works on any War, but it casts the attacker, defender and ULID to this plugin's
     * own types. The database cache, lands, nations and player war lists are updated on the
     * calling thread; scoreboards and web maps are handled in a scheduled task.
     */
    public static void cleanUp(War war) {
        // drop from the database's cache
        Lands.getPlugin().getDatabase().removeWar((UlidValue) war.getULID());

        // remove war from lands and nations
        for (AbstractMemberHolder holder : new AbstractMemberHolder[]{(AbstractMemberHolder) war.getAttacker(), (AbstractMemberHolder) war.getDefender()}) {
            // Each claimed land of both sides drops the war; a nation holder also clears its own
            // war state.
            holder.getClaimedLands().forEach((land) -> land.clearWarState(war));

            if (holder.getType() == HolderType.NATION) {
                holder.clearWarState(war);
            }
        }

        // remove war from online players
        war.getOnlineAttackers().forEach((wp) -> ((LandPlayerBase) wp.getLandPlayer()).removeWar(war));
        war.getOnlineDefenders().forEach((wp) -> ((LandPlayerBase) wp.getLandPlayer()).removeWar(war));

        // run bukkit code in sync thread
        LandsLogger.getScheduler().runTask(() -> {
            final ScoreboardManager manager = Bukkit.getScoreboardManager();
            // When Bukkit has no ScoreboardManager, null is passed on as the main scoreboard.
            @Nullable Scoreboard mainScoreboard = manager == null ? null : manager.getMainScoreboard();
            war.getOnlineAttackers().forEach((wp) -> wp.removeMenuAndScoreboard(mainScoreboard));
            war.getOnlineDefenders().forEach((wp) -> wp.removeMenuAndScoreboard(mainScoreboard));

            // web maps
            if (Config.webMapsEnabled) {
                for (WebMapIntegration map : Lands.getPlugin().webMaps) {
                    // One try wraps both loops, so an exception from one map skips the rest of
                    // that map's players, while other maps still run.
                    try {
                        war.getOnlineAttackers().forEach((wp) -> map.showPlayer(wp.getLandPlayer().getUID()));
                        war.getOnlineDefenders().forEach((wp) -> map.showPlayer(wp.getLandPlayer().getUID()));
                    } catch (Throwable error) {
                        LandsLogger.error("Failed to show players in " + map.getName() + ".", error);
                    }
                }
            }

        });
    }

    @Override
    public @NotNull CompletableFuture<Void> delete() {
        // Order: wait for every capture flag break, then cleanUp, then the parent delete. With no
        // flags allOf is already complete, so cleanUp runs right away.
        return CompletableFuture.allOf(breakAllCaptureFlags().toArray(new CompletableFuture[0])).thenRun(() -> cleanUp(this)).thenCompose((v) -> {
            return super.delete();
        });
    }

    @Override
    public long getLastChangeSave() {
        return lastChangeSaveTime;
    }

    @Override
    public boolean forceSaveOnShutdown() {
        // Reports that this war needs no forced save on shutdown.
        return false;
    }

    @Override
    public boolean exists() {
        // True only when the database's cached war for this ULID is equal to this one; since
        // equals compares ULIDs, another instance with the same ULID also counts.
        return this.equals(Lands.getPlugin().getDatabase().getWar((UlidValue) getULID()));
    }

    @Override
    public void setSaveChange() {
        this.saveChange = true;
    }

    @Override
    public boolean hasSaveChange() {
        return this.saveChange;
    }

    @Override
    public void setChangeSaveTime() {
        // Called after a successful save: clears the dirty flag and stamps the save time used by
        // compareToSave.
        this.saveChange = false;
        this.lastChangeSaveTime = System.currentTimeMillis();
    }

    @Override
    @NotNull
    public CompletableFuture<Void> save() {
        // setChangeSaveTime runs only when the async save completes normally; a failed save leaves
        // the dirty flag set.
        return Lands.getPlugin().getDatabase().saveWarsAsync(this).thenRun(this::setChangeSaveTime);
    }

    /**
     * Walks the capture flag blocks of both sides' claimed lands, casting each to
     * CaptureFlagBlock; same traversal as getCaptureFlags but without building a list.
     */
    public final void forEachCaptureFlag(Consumer<CaptureFlagBlock> method) {
        this.attacker.getClaimedLands().forEach((claim) -> claim.getBlocks(LandBlockType.CAPTURE_FLAG).forEach((flag) -> method.accept((CaptureFlagBlock) flag)));

        this.defender.getClaimedLands().forEach((claim) -> claim.getBlocks(LandBlockType.CAPTURE_FLAG).forEach((flag) -> method.accept((CaptureFlagBlock) flag)));
    }

    @Override
    public void endWar(
            @Nullable MemberHolder holder,
            boolean surrendered,
            double tribute,
            @Nullable LandPlayerBase player
    ) {
        // holder may be null, meaning no winner. notifyEnd runs first, before the result is worked
        // out.
        final AbstractMemberHolder winner = (AbstractMemberHolder) holder;
        notifyEnd(winner, surrendered, tribute, player);

        final Config config = Config.getInstance();

        final WarResult result;
        final AbstractMemberHolder[] losers;
        final long shield;

        if (surrendered) {
            // A surrender must name the winner; only the winner's enemy is a loser and gets the
            // shield_surrender shield.
            Objects.requireNonNull(holder, "Winner can not be null, if surrendered.");
            result = WarResult.SURRENDERED;
            losers = new AbstractMemberHolder[]{this.getEnemyHolder(winner)};
            shield = config.getLong("shield.activation.shield_surrender");
        } else {
            // Outside a surrender every holder from getHolders gets the shield_end shield, whether
            // it won or not.
            losers = this.getHolders();
            shield = config.getLong("shield.activation.shield_end");

            // Draw when there is no winner, or when the defender wins with zero kills: a defender
            // ahead on points with 0 kills ends as a draw, with no counts, commands or payment.
            if (holder == null || (holder.getWarTeam() == WarTeam.DEFENDER && this.getDefenderRaw().getKills() == 0)) {
                result = WarResult.DRAW;
            } else {
                result = WarResult.NORMAL;
            }
        }

        // Fired after the end messages and before shields, counts and money are applied.
        EventManager.callEvent(new WarEndEvent(this, result, winner));

        // shield
        if (shield > 0) {
            final String message = TimeFormatter.formatDuration(null, shield);

            for (AbstractMemberHolder loser : losers) {
                loser.addWarshield(shield);
                loser.addInboxMessage(
                        new LandsInboxMessage(
                                InboxCategory.WAR,
                                "war.shield",
                                new String[]{"{0}", "{1}"},
                                new String[]{message, loser.getFormattedWarshield((PlayerData) null)},
                                false
                        ), true, null);
            }
        }

        // Draw and surrender stop here: no win or defeat count, flag breaking, commands or payment
        // in this method; tribute is only passed on to notifyEnd.
        switch (result) {
            // nothing special here to do
            case DRAW, SURRENDERED -> {
                return;
            }
        }

        // rest
        final AbstractMemberHolder loser = this.getEnemyHolder(winner);
        // The whole-war record counts one win for the winner and one defeat for the loser.
        loser.getStatsData().defeats++;
        winner.getStatsData().wins++;
        final WarTeam winnerTeam = this.getTeam(winner);

        // break the winner's capture flags that have progress
        this.forEachCaptureFlag((flag) -> {
            if (flag.team == winnerTeam && flag.getProgress() != 0) {
                LandsLogger.getScheduler().runTaskAtLocation(flag.getPosition2().toLocation(), () -> {
                    flag.breakCaptureFlag(null, true, true, false, false, CaptureFlagBreakEvent.BreakReason.WAR_END);
                });
            }
        });

        // remove capture blocks
        this.attacker.getClaimedLands().forEach((claim) -> claim.removeBlocks(LandBlockType.CAPTURE_FLAG, null));
        this.defender.getClaimedLands().forEach((claim) -> claim.removeBlocks(LandBlockType.CAPTURE_FLAG, null));

        // Commands run in a scheduled task. Each winner command runs once per winner claimed land
        // and each loser command once per loser land; for example 2 winner commands and 3 winner
        // lands give 6 console commands.
        LandsLogger.getScheduler().runTask(() -> {
            // commands
            final String[] placeholders = new String[]{
                    "{winner}",
                    "{winner_name}",
                    "{loser}",
                    "{loser_name}",
                    "{winner_owner}",
                    "{loser_owner}"
            };

            for (String command : config.getStringList("end.winner.winner-cmds")) {
                for (ClaimedLand land : winner.getClaimedLands()) {
                    ChunkCosts.executeConsoleCommand(StringUtils.replaceEach(command, placeholders, new String[]{
                            land.getCMDName(),
                            land.getName(),
                            loser.getCMDName(),
                            loser.getName(),
                            LandsLogger.getLands().getNameCache().getName(land.getOwnerUID()),
                            LandsLogger.getLands().getNameCache().getName(loser.getOwnerUID())
                    }));
                }
            }

            for (String command : config.getStringList("end.loser.loser-cmds")) {
                for (ClaimedLand land : loser.getClaimedLands()) {
                    ChunkCosts.executeConsoleCommand(StringUtils.replaceEach(command, placeholders, new String[]{
                            holder.getCMDName(),
                            holder.getName(),
                            land.getCMDName(),
                            land.getName(),
                            LandsLogger.getLands().getNameCache().getName(holder.getOwnerUID()),
                            LandsLogger.getLands().getNameCache().getName(land.getOwnerUID())
                    }));
                }
            }
        });

        // money stuff
        final OfflinePlayer per = Bukkit.getOfflinePlayer(loser.getOwnerUID());
        // The loser's balance is read through its owner's OfflinePlayer together with the holder
        // itself.
        final double balance = Lands.getPlugin().getEconomy().getBalance(per, loser);

        // withdraw and deposit
        double amount = this.getReward(winner);

        // Caps the payment at that balance. Example: reward 500 with a balance of 300 moves 300.
        if (amount > balance) {
            amount = balance;
        }

        Lands.getPlugin().getEconomy().withdraw(per, amount, loser);
        Lands.getPlugin().getEconomy().deposit(Bukkit.getOfflinePlayer(holder.getOwnerUID()), amount, holder);
    }

    @Override
    @NotNull
    public CompletableFuture<Void> end() {
        // The winner is chosen by points; on a tie it is null and getReward returns 0.
        final AbstractMemberHolder holder = this.findWinner();
        return this.end(holder, false, this.getReward(holder));
    }

    @NotNull
    public ActiveWarStatsData getAttackerRaw() {
        return this.attackerStats;
    }

    @Override
    @NotNull
    public Collection<? extends CaptureFlag> getCaptureFlags() {
        final Collection<CaptureFlag> flags = new ArrayList<>();
        // Builds a new list on each call with every capture flag block from both sides' claimed
        // lands.
        this.attacker.getClaimedLands().forEach((claim) -> flags.addAll(claim.getBlocks(LandBlockType.CAPTURE_FLAG).stream().map((b) -> (CaptureFlagBlock) b).collect(Collectors.toList())));
        this.defender.getClaimedLands().forEach((claim) -> flags.addAll(claim.getBlocks(LandBlockType.CAPTURE_FLAG).stream().map((b) -> (CaptureFlagBlock) b).collect(Collectors.toList())));
        return flags;
    }

    @NotNull
    public ActiveWarStatsData getDefenderRaw() {
        return this.defenderStats;
    }

    @NotNull
    public AbstractMemberHolder getLoser() {
        // Decided by kills through isAttackerWinning, whereas findWinner uses points, so the two
        // can name different sides.
        return this.isAttackerWinning() ? this.defender : this.attacker;
    }

    @Override
    public @NotNull Collection<? extends WarPlayer> getOnlineAttackers() {
        // Returns the map's live value view, so later joins and leaves show through it.
        return this.attackers.values();
    }

    @Override
    public @NotNull Collection<? extends WarPlayer> getOnlineDefenders() {
        return this.defenders.values();
    }

    @Override
    public @Nullable Collection<? extends CaptureFlag> getPlacedByTeam(@NotNull WarTeam team) {
        // Returns null rather than an empty collection when no flag belongs to the team; the list
        // is made at the first match.
        Collection<CaptureFlag> result = null;

        for (CaptureFlag cap : this.getCaptureFlags()) {
            if (cap.getTeam() == team) {
                if (result == null) {
                    result = new ArrayList<>();
                }

                result.add(cap);
            }
        }

        return result;
    }

    @Override
    public double getReward(@Nullable MemberHolder holder) {
        // A null holder, as in a draw, earns nothing.
        if (holder == null) return 0;
        final Config config = Config.getInstance();
        final double robbery = config.getDouble("end.robbery");
        // Reads the opposing side's balance: an attacker's reward uses the defender's balance, and
        // any other team uses the attacker's.
        final double balance = holder.getWarTeam() == WarTeam.ATTACKER ? Lands.getPlugin().getEconomy().getBalance(Bukkit.getOfflinePlayer(this.defender.getOwnerUID()), this.defender) : Lands.getPlugin().getEconomy().getBalance(Bukkit.getOfflinePlayer(this.attacker.getOwnerUID()), this.attacker);
        // Percentage mode divides the balance by 100, passes that through NumberFormatter.round
        // and multiplies by robbery; for example balance 2500 and robbery 10 give round(25) times
        // 10. Any other tribute type pays robbery as a flat amount.
        return config.getTributeType("end.robbery.nm") == TributeType.PERCENTAGE ? NumberFormatter.round(balance / 100) * robbery : robbery;
    }

    @NotNull
    public ActiveWarStats statsOf(@NotNull WarTeam team) {
        // Every team other than ATTACKER, NEUTRAL included, gets the defender's stats.
        return team == WarTeam.ATTACKER ? this.attackerStats : this.defenderStats;
    }

    @NotNull
    public WarTeam teamOf(@NotNull UUID uuid) {
        // Looks in defenders first, then attackers; a UUID in neither map is NEUTRAL.
        if (defenders.containsKey(uuid)) {
            return WarTeam.DEFENDER;
        }

        if (attackers.containsKey(uuid)) {
            return WarTeam.ATTACKER;
        }

        return WarTeam.NEUTRAL;
    }

    @Override
    public Timestamp getStarted() {
        return this.started;
    }

    @Override
    public @NotNull CompletableFuture<Void> saveAndPublishToRedis() {
        // Only a dirty war is saved, and the WAR_STATS_CHANGED event is published only after the
        // save completes; a clean war returns an already completed future.
        if (this.hasSaveChange()) {
            return this.save().thenCompose(v -> Lands.getPlugin().getRedis()
                .publish(EventKey.WAR_STATS_CHANGED, new WarStatsData(this))).thenApply(v -> null);
        } else {
            return CompletableFuture.completedFuture(null);
        }
    }

    @Override
    public int compareToSave(ChangeSaveable o) {
        // Ascending by last save time, so the instance saved longest ago sorts first.
        return Long.compare(this.getLastChangeSave(), o.getLastChangeSave());
    }

    @Override
    public void setStarted(long time) {
        // Changes the shared Timestamp in place, so anything holding started sees the new time.
        this.started.setTime(time);
    }

    @Override
    public long getTimeLeft() {
        final Config config = Config.getInstance();
        // Goes negative after the timeout. Example: war-timeout 3600 with 1000 seconds elapsed
        // leaves 2600.
        return config.getLong("war-timeout") - DateUtils.getDurationIn(this.started.getTime(), "s");
    }

    @Override
    public String getTimeLeftFormatted(@Nullable PlayerData receiver) {
        long l = this.getTimeLeft();

        // A time left of zero or less is shown as 60 instead.
        if (l <= 0) {
            l = 60;
        }

        return TimeFormatter.formatDuration(receiver, l);
    }

    @Override
    public @NotNull WarTeam getTeam(@NotNull LandPlayer landPlayer) {
        return teamOf(landPlayer.getUID());
    }

    @Override
    public WarPlayer getWarPlayer(@NotNull LandPlayer land) {
        final UUID uuid = land.getUID();
        // Defenders are checked before attackers, matching teamOf.
        WarPlayer player = defenders.get(uuid);

        // maybe attacker
        if (player == null) {
            player = attackers.get(uuid);
        }

        // may be null if not part of war
        return player;
    }

    public @Nullable AbstractMemberHolder findWinner() {
        float attacker = this.attackerStats.getPointsTotal();
        float defender = this.defenderStats.getPointsTotal();
        // Compared on total points; equal totals give null, which callers treat as a draw.
        // Example: 12.5 against 12.5 returns null.
        return attacker > defender ? this.attacker : attacker == defender ? null : this.defender;
    }

    @Override
    public boolean hasFlag(@NotNull Land land, @NotNull LandPlayer landPlayer, @NotNull RoleFlag flag, @Nullable Material material, boolean priority) {
        // Three gates in order: flags not active in war, allied war fields, then minimum
        // defenders. Bypass permission passes each gate, and the denial message is sent only when
        // priority is true.
        final ClaimedLand claim = (ClaimedLand) land;
        final LandPlayerBase player = (LandPlayerBase) landPlayer;
        boolean ok = false;

        // For a flag not active in war, only BLOCK_BREAK or BLOCK_PLACE with a listed material
        // gets through; anything else goes to the bypass check or is denied.
        if (!flag.isActiveInWar()) {
            if (material != null) {
                if (flag == Flags.BLOCK_BREAK) {
                    if (blockBreakMaterials.contains(material)) {
                        ok = true;
                    }
                } else if (flag == Flags.BLOCK_PLACE) {
                    if (blockPlaceMaterials.contains(material)) {
                        ok = true;
                    }
                }
            }

            if (!ok) {
                if (player.hasPermission(flag.getBypassPermission())) {
                    return true;
                }

                if (priority) {
                    flag.sendDeniedInWar(player, claim);
                }

                return false;
            }
        }

        // With allies.war-field off, a claim that shares no holder with this war is denied. The
        // message expects the player to belong to one of the war's holders and throws otherwise.
        if (!Config.getInstance().getBoolean("allies.war-field") && !this.sharesHolderWith(claim)) {
            if (player.hasPermission(flag.getBypassPermission())) {
                return true;
            }

            if (priority) {
                player.sendMessage("wars.noaccess.allies", new String[]{"{land}"}, new String[]{Objects.requireNonNull(this.getHolder(player.getUID()), "this shouldn't be called for players, not part of this war").getColorName()});
            }

            return false;
        }

        // Counts online land players of the claim itself. Example: minDefenders 2 with one online
        // player denies anyone without bypass.
        if (minDefenders > 0 && claim.getOnlineLandPlayers().size() < minDefenders) {
            if (!player.hasPermission(flag.getBypassPermission())) {
                if (priority) {
                    player.sendMessage("wars.noaccess.pillage", new String[]{"{defenders}", "{land}"}, new String[]{String.valueOf(minDefenders), claim.getColorName()});
                }

                return false;
            }
        }

        // Passing all gates grants the flag.
        return true;
    }

    @Override
    public boolean hasFlag(@NotNull WarSetting setting) {
        // Ignores the war and uses the setting's global state.
        return setting.isEnabled();
    }

    @Override
    public boolean isEndingSoon() {
        // Same time-left formula as getTimeLeft; true once either side reaches pointsToWin or the
        // time is used up.
        long time = Config.getInstance().getLong("war-timeout") - DateUtils.getDurationIn(this.started.getTime(), "s");
        return this.attackerStats.getPointsTotal() >= pointsToWin || this.defenderStats.getPointsTotal() >= pointsToWin || time <= 0;
    }

    @Override
    public boolean isParticipating(@NotNull LandPlayer player) {
        final UUID uuid = player.getUID();
        return defenders.containsKey(uuid) || attackers.containsKey(uuid);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof War)) {
            return false;
        }

        // Any War with the same ULID is equal, whatever its class.
        return this.getULID().equals(((War) other).getULID());
    }

    public static void initWar(War war) {
        // The save is started but not awaited before the war is attached to lands and players.
        Lands.getPlugin().getDatabase().saveWarsAsync(war);

        for (MemberHolder holder : war.getEntities()) {
            AbstractMemberHolder entity = (AbstractMemberHolder) holder;

            // entity.joinWar is called once for each claimed land where isRealWar is false, and
            // once more for a nation holder.
            entity.getClaimedLands().forEach((l) -> {
                if (!l.isRealWar()) {
                    entity.joinWar(war);
                }
            });

            if (holder.getType() == HolderType.NATION) {
                entity.joinWar(war);
            }
        }

        // run bukkit code in sync thread
        LandsLogger.getScheduler().runTask(() -> {
            AbstractMemberHolder attacker = (AbstractMemberHolder) war.getAttacker();
            AbstractMemberHolder defender = (AbstractMemberHolder) war.getDefender();

            // Online players of both holders get the war in a scheduled task.
            attacker.getOnlineLandPlayers().forEach((p) -> p.addWar(war));
            defender.getOnlineLandPlayers().forEach((p) -> p.addWar(war));
        });
    }

    @Override
    public void removeOnlinePlayer(@NotNull LandPlayer landPlayer, boolean cooldown) {
        // Cooldown handling applies only when this delay is nonzero and the caller asks for it.
        final long delay = Config.getInstance().getLong("invading.restrictions.cooldown_logging");
        final Player player = landPlayer.getPlayer();
        final UUID uuid = landPlayer.getUID();

        if (delay != 0 && cooldown) {
            final WarTeam team;
            boolean found = false;
            int i = 0;

            if (attackers.containsKey(uuid)) {
                team = WarTeam.ATTACKER;
                found = true;
                i = attackers.size();
            } else if (defenders.containsKey(uuid)) {
                team = WarTeam.DEFENDER;
                found = true;
                i = defenders.size();
            } else {
                team = WarTeam.NEUTRAL;
            }

            // delayed removal only if this is the team's last online player
            if (found && i == 1) {
                LandsLogger.getScheduler().runTaskLater(() -> {
                    if (!player.isOnline()) {
                        if (team == WarTeam.ATTACKER) {
                            attackers.remove(uuid);
                        } else {
                            defenders.remove(uuid);
                        }
                    }
                }, delay, TimeUnit.SECONDS);
            } else if (attackers.remove(uuid) == null) {
                defenders.remove(uuid);
            }
        } else {
            // remove player
            if (attackers.remove(uuid) == null) {
                defenders.remove(uuid);
            }
        }

        // web maps
        if (Config.webMapsEnabled) {
            for (WebMapIntegration map : Lands.getPlugin().webMaps) {
                try {
                    map.showPlayer(uuid);
                } catch (Throwable error) {
                    LandsLogger.error("Failed to show player in " + map.getName() + ".", error);
                }
            }
        }
    }

    @Override
    public void sendCurrentInfo(@Nullable LandPlayer landPlayer) {
        final ActiveWarStats attacker = this.getAttackerRaw();
        final ActiveWarStats defender = this.getDefenderRaw();

        // Placeholder names and values line up by index; slot 0 ({time}) is filled for each
        // receiver below.
        final String[] info = new String[]{"{time}", "{attacker}", "{att_cap}", "{att_kills}", "{att_bar}", "{att_points}", "{towin}", "{defender}", "{def_cap}", "{def_kills}", "{def_bar}", "{def_points}", "{cmd}"};
        // Both progress bars are 50 characters of '|' in green over gray, filled from each side's
        // progress in this war.
        final String[] args = new String[]{"", this.attacker.getWarName(landPlayer), String.valueOf(attacker.getCaptures()), String.valueOf(attacker.getKills()), ConfigUtil.progressBar(attacker.getProgress(this), 50, '|', ChatColor.GREEN, ChatColor.GRAY), String.valueOf(attacker.getPointsTotal()), String.valueOf(this.pointsToWin), this.defender.getWarName(landPlayer), String.valueOf(defender.getCaptures()), String.valueOf(defender.getKills()), ConfigUtil.progressBar(defender.getProgress(this), 50, '|', ChatColor.GREEN, ChatColor.GRAY), String.valueOf(defender.getPointsTotal()), "wars menu"};

        if (landPlayer != null) {
            args[0] = this.getTimeLeftFormatted(landPlayer);
            landPlayer.sendMessage("wars.info.war", info, args);
        } else {
            // The shared args array has its time slot rewritten for each receiver just before that
            // receiver's message is sent.
            this.getOnlineAttackers().forEach((o) -> {
                final LandPlayer player = o.getLandPlayer();
                args[0] = this.getTimeLeftFormatted(player);
                player.sendMessage("wars.info.war", info, args);
            });
            this.getOnlineDefenders().forEach((o) -> {
                final LandPlayer player = o.getLandPlayer();
                args[0] = this.getTimeLeftFormatted(player);
                player.sendMessage("wars.info.war", info, args);
            });
        }
    }

    @Override
    public void notifyEnd(AbstractMemberHolder winner,
                          boolean surrend,
                          double tribute,
                          @Nullable LandPlayerBase player) {
        // Draw: both sides' inboxes get the defender's point total, and the broadcast computes
        // elapsed time per receiver.
        if (winner == null) {
            // send draw message
            final String points = String.valueOf(this.getDefenderRaw().getPointsTotal());
            this.attacker.addInboxMessage(new LandsInboxMessage(InboxCategory.WAR, "war.end.draw", new String[]{"{0}", "{1}"}, new String[]{this.defender.getWarName(), points}, true), false, player);
            this.defender.addInboxMessage(new LandsInboxMessage(InboxCategory.WAR, "war.end.draw", new String[]{"{0}", "{1}"}, new String[]{this.attacker.getWarName(), points}, true), false, player);

            // broadcast draw end to online players
            final String[] info = new String[]{"{attacker}", "{defender}", "{time}"};
            final String[] args = new String[]{this.attacker.getWarName(), this.defender.getWarName(), ""};
            this.broadcast("wars.end.draw", info, (p) -> {
                args[2] = TimeFormatter.formatDuration(p, DateUtils.getDurationIn(this.started.getTime(), "s"));
                return args;
            }, false);
        } else if (!surrend) {
            // send win message
            final String time = TimeFormatter.formatDuration(null, DateUtils.getDurationIn(this.started.getTime(), "s"));
            final String reward = NumberFormatter.format(tribute);
            final LandsInboxMessage w, l;
            // The winner's team decides which message goes to which side; in both messages {0} is
            // the enemy's name, {1} the receiver's points, {2} the enemy's points and {3} the
            // tribute.
            final boolean attackerWon = winner.getWarTeam() == WarTeam.ATTACKER;

            if (attackerWon) {
                // attacker won
                w = new LandsInboxMessage(InboxCategory.WAR, "war.end.won", new String[]{"{0}", "{1}", "{2}", "{3}"}, new String[]{this.defender.getWarName(), String.valueOf(this.getAttackerRaw().getPointsTotal()), String.valueOf(this.getDefenderRaw().getPointsTotal()), reward}, true);
                l = new LandsInboxMessage(InboxCategory.WAR, "war.end.lost", new String[]{"{0}", "{1}", "{2}", "{3}"}, new String[]{this.attacker.getWarName(), String.valueOf(this.getDefenderRaw().getPointsTotal()), String.valueOf(this.getAttackerRaw().getPointsTotal()), reward}, true);
            } else {
                // defender won
                w = new LandsInboxMessage(InboxCategory.WAR, "war.end.won", new String[]{"{0}", "{1}", "{2}", "{3}"}, new String[]{this.attacker.getWarName(), String.valueOf(this.getDefenderRaw().getPointsTotal()), String.valueOf(this.getAttackerRaw().getPointsTotal()), reward}, true);
                l = new LandsInboxMessage(InboxCategory.WAR, "war.end.lost", new String[]{"{0}", "{1}", "{2}", "{3}"}, new String[]{this.defender.getWarName(), String.valueOf(this.getAttackerRaw().getPointsTotal()), String.valueOf(this.getDefenderRaw().getPointsTotal()), reward}, true);
            }

            this.attacker.addInboxMessage(attackerWon ? w : l, true, null);
            this.defender.addInboxMessage(attackerWon ? l : w, true, null);

            // broadcast war end to online players
            final String[] info = new String[]{"{attacker}", "{defender}", "{time}"};
            final String[] args = new String[]{this.attacker.getWarName(), this.defender.getWarName(), time};
            this.broadcast("wars.end.broadcast", info, (p) -> args, true);
        } else {
            // broadcast surrender to online players
            final String[] info = new String[]{"{object}", "{enemy}", "{tribute}"};
            final String[] args = new String[]{this.getEnemyHolder(winner).getWarName(), winner.getWarName(), NumberFormatter.format(tribute)};
            this.broadcast("wars.end.surrender", info, (p) -> args, false);
        }
    }

    @Override
    public void setAffectedPlayers(
            @NotNull String placeholder,
            ImmutableMap.@NotNull Builder<String, Collection<UUID>> affected
    ) {
        // Adds winner_ and loser_ groups on top of the parent's; the winner group is skipped on a
        // points tie, while the loser group, chosen by kills, is always added.
        super.setAffectedPlayers(placeholder, affected);

        final MemberHolder entity = findWinner();
        if (entity != null) {
            entity.setAffectedPlayers(placeholder + "winner_", affected);
        }

        this.getLoser().setAffectedPlayers(placeholder + "loser_", affected);
    }

    @Override
    public void setExpressionVariables(
            @NotNull String placeholder,
            ImmutableMap.@NotNull Builder<String, Object> expressions,
            @Nullable UUID player
    ) {
        super.setExpressionVariables(placeholder, expressions, player);

        // Only a winner_ group is added here, and only when one side leads on points.
        final MemberHolder entity = findWinner();
        if (entity != null) {
            entity.setExpressionVariables(placeholder + "winner_", expressions, player);
        }
    }

    public static void updateNametag(War war, @NotNull LandPlayerBase player, WarTeam team) {
        // Does nothing unless the nametag setting is on. The player must already be a participant,
        // since the saved WarPlayer is used without a null check.
        if (!Config.getInstance().getBoolean("nametag")) {
            return;
        }

        Checks.requireNonNull(player, "player");
        final WarPlayer saved = war.getWarPlayer(player);
        Scoreboard scoreboard = saved.getScoreboard();

        // A missing scoreboard is built in a scheduled task with a red enemy team and a green ally
        // team; an existing one is simply applied to the player again.
        if (scoreboard == null) {
            LandsLogger.getScheduler().runTask(() -> {
                final Scoreboard newScoreboard = Bukkit.getScoreboardManager().getNewScoreboard();

                final Team enemy = newScoreboard.registerNewTeam("lands_enemy");
                enemy.setPrefix(Messages.getInstance().getString("wars.nametag.enemy"));
                enemy.setColor(org.bukkit.ChatColor.RED);

                final Team ally = newScoreboard.registerNewTeam("lands_ally");
                ally.setPrefix(Messages.getInstance().getString("wars.nametag.ally"));
                ally.setColor(org.bukkit.ChatColor.GREEN);

                // add player to his own team
                ally.addEntry(player.getName());

                // enemies & teammates
                if (team == WarTeam.ATTACKER) {
                    // For an attacker, each defender that already has a scoreboard lists this
                    // player as enemy and is listed as enemy in the new one; attackers are linked
                    // as allies the same way. Players without a scoreboard are skipped.
                    final Collection<? extends WarPlayer> defenders = war.getOnlineDefenders();

                    if (!defenders.isEmpty()) {
                        defenders.forEach((p) -> {
                            final Scoreboard score = p.getScoreboard();

                            if (score == null) {
                                return;
                            }

                            score.getTeam("lands_enemy").addEntry(player.getName());
                            enemy.addEntry(p.getLandPlayer().getPlayer().getName());
                        });
                    }

                    final Collection<? extends WarPlayer> teammates = war.getOnlineAttackers();

                    if (!teammates.isEmpty()) {
                        teammates.forEach((p) -> {
                            final Scoreboard score = p.getScoreboard();

                            if (score == null) {
                                return;
                            }

                            score.getTeam("lands_ally").addEntry(player.getName());
                            ally.addEntry(p.getLandPlayer().getPlayer().getName());
                        });
                    }
                } else if (team == WarTeam.DEFENDER) {
                    // The defender case mirrors the attacker one with the sides swapped.
                    final Collection<? extends WarPlayer> teammates = war.getOnlineDefenders();

                    if (!teammates.isEmpty()) {
                        teammates.forEach((p) -> {
                            final Scoreboard score = p.getScoreboard();

                            if (score == null) {
                                return;
                            }

                            score.getTeam("lands_ally").addEntry(player.getName());
                            ally.addEntry(p.getLandPlayer().getPlayer().getName());
                        });
                    }

                    final Collection<? extends WarPlayer> enemies = war.getOnlineAttackers();

                    if (!enemies.isEmpty()) {
                        enemies.forEach((p) -> {
                            final Scoreboard score = p.getScoreboard();

                            if (score == null) {
                                return;
                            }

                            score.getTeam("lands_enemy").addEntry(player.getName());
                            enemy.addEntry(p.getLandPlayer().getPlayer().getName());
                        });
                    }
                }

                // The scoreboard is stored on the war player only after both teams are filled.
                saved.setScoreboard(newScoreboard);
            });
        } else {
            player.getPlayer().setScoreboard(scoreboard);
        }
    }

    /**
     * Shape: {"attacker":{"ulid","stats"},"defender":{"ulid","stats"}}, with the stats written by
     * ActiveWarStatsData.toJson.
     */
    public static JsonObject statsToJson(War war) {
        final JsonObject json = new JsonObject();

        // attacker
        final JsonObject attacker = new JsonObject();
        attacker.addProperty("ulid", war.getAttacker().getULID().toString());
        attacker.add("stats", ActiveWarStatsData.toJson(war.getAttackerStats()));
        json.add("attacker", attacker);

        // defender
        final JsonObject defender = new JsonObject();
        defender.addProperty("ulid", war.getDefender().getULID().toString());
        defender.add("stats", ActiveWarStatsData.toJson(war.getDefenderStats()));
        json.add("defender", defender);

        return json;
    }

    @Override
    public JsonObject toJsonExtended() {
        // Wraps the parent's toJson under "teams" and adds the start time in epoch milliseconds
        // and the tribute.
        final JsonObject json = new JsonObject();
        json.add("teams", this.toJson());
        json.addProperty("started", this.started.getTime());
        json.addProperty("tribute", this.tribute);
        return json;
    }

    @Override
    public @Nullable MemberHolder getWinner() {
        // Decided by points, null on a tie.
        return this.findWinner();
    }

    @Override
    public @NotNull WarStats getStats(@NotNull WarTeam team) {
        return this.statsOf(team);
    }

    @Override
    public @NotNull ActiveWarStats getDefenderStats() {
        return this.getDefenderRaw();
    }

    @Override
    public @NotNull ActiveWarStats getAttackerStats() {
        return this.getAttackerRaw();
    }
}
