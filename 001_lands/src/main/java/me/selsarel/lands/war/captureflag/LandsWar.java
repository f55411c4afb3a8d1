/*
 * Runs a capture-flag war between an attacking and a defending member holder, and decides its
 * outcome. It keeps per-team stats and tracks online participants in two maps keyed by Bukkit
 * player. It also gates land flags during the war. startWar registers the war in the database, on
 * every claim of both parties and on their online players, then posts the start event and sends
 * start notices on a scheduled task. terminate sends the end messages, applies war shields and,
 * for a normal result, updates win/loss stats, clears capture flags, runs configured console
 * commands and moves the reward between the parties' economies. delete unregisters everything and
 * restores scoreboards.
 */
package me.selsarel.lands.war.captureflag;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import me.selsarel.lands.utils.ChunkCosts;
import me.selsarel.lands.utils.DateUtils;
import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.common.EventUtils.ColorUtil;
import me.selsarel.lands.common.EventUtils.EventBus;
import me.selsarel.lands.common.EventUtils.TimeUtil;
import me.selsarel.lands.common.messages.Messages2;
import me.selsarel.lands.common.economy.reward.TributeType;
import me.selsarel.lands.common.format.Formatter;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.config.WarConfig;
import me.selsarel.lands.core.inbox.StoredInboxMessage;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.integration.map.MapIntegration;
import me.selsarel.lands.war.declaration.AbstractWar;
import me.selsarel.lands.api.events.war.WarEndEvent;
import me.selsarel.lands.api.events.war.WarStartEvent;
import me.selsarel.lands.api.events.war.captureflag.CaptureFlagBreakEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.RoleFlag;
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
import me.selsarel.lands.api.war.WarState;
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

public class LandsWar extends AbstractWar implements War {

    /**
     * Kill, capture and point totals for each side. These are never null, because the constructor
     * substitutes a fresh ActiveWarStatsData when none is passed in.
     */
    public final ActiveWarStatsData defenderStats;
    public final ActiveWarStatsData attackerStats;
    /**
     * Materials that may still be broken or placed when the BLOCK_BREAK or BLOCK_PLACE flag is not
     * active in war. They are read once from config at construction, so a war keeps the lists it
     * was created with.
     */
    private final Set<Material> blockBreakMaterials;
    private final Set<Material> blockPlaceMaterials;
    /**
     * Online participants per side. addOnlinePlayer removes a player from the other map when it
     * adds them to one, so a newly resolved player sits in only one of the two.
     */
    private final HashMap<@NotNull Player, @NotNull WarPlayerData> defenders = new HashMap<>();
    private final HashMap<@NotNull Player, @NotNull WarPlayerData> attackers = new HashMap<>();
    /**
     * Start time in epoch milliseconds. A value of 0 tells startWar the war is fresh, so it stamps
     * the current time and sends the start notices.
     */
    public long started;

    public LandsWar(@NotNull AbstractMemberHolder attacker, @NotNull AbstractMemberHolder defender, @Nullable ActiveWarStatsData attackerStats, @Nullable ActiveWarStatsData defenderStats, long started, double tribute) {
        super(attacker, defender, tribute);
        this.started = started;

        // Restored wars pass their saved stats; a new war passes null and begins from empty stats.
        this.attackerStats = attackerStats != null ? attackerStats : new ActiveWarStatsData();
        this.defenderStats = defenderStats != null ? defenderStats : new ActiveWarStatsData();

        WarConfig config = WarConfig.getInstance();
        this.blockBreakMaterials = config.getMaterials("block-break");
        this.blockPlaceMaterials = config.getMaterials("block-place");
    }

    /**
     * Builds a brand-new war: no saved stats and a start time of 0, which makes startWar treat it
     * as a fresh start.
     */
    public LandsWar(AbstractMemberHolder attacker, AbstractMemberHolder defender, double tribute) {
        this(attacker, defender, null, null, 0, tribute);
    }

    @Override
    public void addOnlinePlayer(@NotNull LandPlayer player) {
        // Throws with this message when the LandPlayer has no online Bukkit player.
        Player bukkitPlayer = Objects.requireNonNull(player.getPlayer(), "Player can't be null.");

        WarTeam warTeam;
        if (attackers.containsKey(bukkitPlayer)) {
            warTeam = WarTeam.ATTACKER;
        } else if (defenders.containsKey(bukkitPlayer)) {
            warTeam = WarTeam.DEFENDER;
        } else {
            warTeam = null;

            //others
            for (Land land : player.getLands()) {
                if (defender.hasWarEntity(land)) {
                    warTeam = WarTeam.DEFENDER;
                    break;
                }
            }

            if (warTeam == null) {
                for (Land land : player.getLands()) {
                    if (attacker.hasWarEntity(land)) {
                        warTeam = WarTeam.ATTACKER;
                        break;
                    }
                }
            }

            // Not part of either party: no entry, no nametag and no map update.
            if (warTeam == null) {
                return;
            }

            if (warTeam == WarTeam.ATTACKER) {
                if (!attackers.containsKey(bukkitPlayer)) {
                    // The casts assume every LandPlayer reaching here is a PlayerLandData.
                    attackers.put(bukkitPlayer, new WarPlayerData((PlayerLandData) player));
                    defenders.remove(bukkitPlayer);
                }
            } else {
                if (!defenders.containsKey(bukkitPlayer)) {
                    defenders.put(bukkitPlayer, new WarPlayerData((PlayerLandData) player));
                    attackers.remove(bukkitPlayer);
                }
            }
        }

        // warTeam is non-null here. The player is already in a map, so setNametags can find their
        // WarPlayer through getWarPlayer.
        setNametags(this, (PlayerLandData) player, warTeam);

        if (WarConfig.hidePlayer) {
            // Each integration is wrapped in its own try, so one failing integration is logged and
            // the rest still update.
            for (MapIntegration integration : Lands.getPlugin().integrationList) {
                try {
                    integration.updatePlayer(bukkitPlayer);
                } catch (Throwable e) {
                    LandsLog.logError("Failed to hide player in " + integration.getIntegrationName() + ".", e);
                }
            }
        }
    }

    public boolean isAttackerLeading() {
        // Compares kills only, and a tie counts as not leading. getLoserHolder therefore names the
        // attacker when kills are equal.
        return this.attackerStats.getKills() > this.defenderStats.getKills();
    }

    @Override
    public long getStarted() {
        return started;
    }

    @Override
    public void setStarted(long started) {
        this.started = started;
    }

    @Override
    public void delete() {
        super.delete();

        //Remove capture flags
        for (CaptureFlag captureFlag : getCaptureFlags()) {
            captureFlag.breakCaptureFlag(null, false, false, false, false, CaptureFlagBreakEvent.BreakReason.WAR_END);
        }

        Lands.getPlugin().getDatabase().removeWar(super.getId());

        //Update parties
        for (AbstractMemberHolder entity : super.getParties()) {
            // War state lives on each child claim. Nation holders also carry it themselves, so
            // they are cleared too.
            entity.getChildren().forEach(claimedLand -> claimedLand.setWarState((WarState) null));

            if (entity.getType() == HolderType.NATION) {
                entity.setWarState((WarState) null);
            }
        }

        attackers.values().forEach(warPlayer -> warPlayer.landPlayer.removeWar(this));
        defenders.values().forEach(warPlayer -> warPlayer.landPlayer.removeWar(this));


        LandsLog.getScheduler().runTask(() -> {

            //remove scoreboard
            ScoreboardManager scoreboardManager = Bukkit.getScoreboardManager();

            // A missing scoreboard manager yields null, which is handed to applyScoreboard rather
            // than skipped.
            @Nullable Scoreboard mainScoreboard = scoreboardManager == null ? null : scoreboardManager.getMainScoreboard();

            attackers.values().forEach(warPlayer -> warPlayer.applyScoreboard(mainScoreboard));
            defenders.values().forEach(warPlayer -> warPlayer.applyScoreboard(mainScoreboard));

            if (WarConfig.hidePlayer) {
                for (MapIntegration integration : Lands.getPlugin().integrationList) {
                    try {
                        // Both teams are shown inside one try per integration, so a failure there
                        // skips that integration's remaining players.
                        attackers.keySet().forEach(integration::showPlayer);
                        defenders.keySet().forEach(integration::showPlayer);
                    } catch (Throwable e) {
                        LandsLog.logError("Failed to show players in " + integration.getIntegrationName() + ".", e);
                    }
                }
            }
        });
    }

    /**
     * Visits attacker claims first and then defender claims. Every CAPTURE_FLAG block is cast to
     * CaptureFlagBlock before it is handed to the consumer.
     */
    public final void forEachCaptureFlag(Consumer<CaptureFlagBlock> consumer) {
        for (ClaimedLand claim : attacker.getChildren()) {
            claim.getBlocks(LandBlockType.CAPTURE_FLAG).forEach(block -> consumer.accept((CaptureFlagBlock) block));
        }

        for (ClaimedLand claim : defender.getChildren()) {
            claim.getBlocks(LandBlockType.CAPTURE_FLAG).forEach(layer -> consumer.accept((CaptureFlagBlock) layer));
        }
    }

    @Override
    public void terminate(@Nullable MemberHolder warWinner, boolean surrendered, double loss, @Nullable Player cause) {
        //Terminate for this party
        AbstractMemberHolder winner = (AbstractMemberHolder) warWinner;
        terminateForParty(winner, surrendered, loss, cause);

        WarConfig config = WarConfig.getInstance();

        WarResult result;
        long startShield;

        if (surrendered) {
            // A surrender must name a winner. The messages from terminateForParty have already
            // been sent by the time this check throws.
            Objects.requireNonNull(warWinner, "Winner can not be null, if surrendered.");
            result = WarResult.SURRENDERED;
            startShield = config.getDuration("shield.activation.shield_surrender");
        } else {
            startShield = config.getDuration("shield.activation.shield_end");

            // A win counts as NORMAL unless the winner is the defender with zero defender kills,
            // which is scored as a DRAW. For example, if the defender leads on points but has 0
            // kills, the result is DRAW and no stats, flags or money change.
            if (warWinner != null && (warWinner.getWarTeam() != WarTeam.DEFENDER || defenderStatsLocal().getKills() != 0)) {
                result = WarResult.NORMAL;
            } else {
                result = WarResult.DRAW;
            }
        }

        EventBus.post(new WarEndEvent(this, result, winner));

        // The shield length comes from a different config key for surrender and for a normal end.
        // Each party gets the same shield plus an inbox message holding the formatted length and
        // its current shield display.
        if (startShield > 0) {
            String duration = TimeUtil.formatDuration(null, startShield);

            for (AbstractMemberHolder entity : getParties()) {
                entity.addWarshield(startShield);
                entity.addInboxMessage(new StoredInboxMessage(InboxCategory.WAR, "war.shield", new String[]{"{0}", "{1}"}, new String[]{duration, entity.getWarshieldDisplay((PlayerData) null)}, false), true, null);
            }
        }

        // Draws and surrenders never touch stats, capture flags, commands or balances.
        if (result == WarResult.DRAW || result == WarResult.SURRENDERED) {
            return;
        }

        AbstractMemberHolder loser = (AbstractMemberHolder) super.getEnemy(winner);

        //Update stats
        loser.getStatsHolder().lost++;
        // Only NORMAL results reach this point, so winner is non-null here.
        winner.getStatsHolder().won++;

        WarTeam team = super.getTeam(winner);

        // Only the flags of the winner's team that have some progress are broken.
        this.forEachCaptureFlag((capturePointBlock) -> {
            // Flags placed by the losing side are skipped by this pass; the removeBlocks loops
            // below clear them anyway.
            if (capturePointBlock.warTeam != team) {
                return;
            }

            float last = capturePointBlock.getProgress();

            if (last != 0) {
                capturePointBlock.breakCaptureFlag(null, true, true, false, false, CaptureFlagBreakEvent.BreakReason.WAR_END);
            }
        });

        //Remove the capture flag blocks of both parties
        for (ClaimedLand claim : attacker.getChildren()) {
            claim.removeBlocks(LandBlockType.CAPTURE_FLAG, CaptureFlagBreakEvent.BreakReason.WAR_END);
        }

        for (ClaimedLand claim : defender.getChildren()) {
            claim.removeBlocks(LandBlockType.CAPTURE_FLAG, CaptureFlagBreakEvent.BreakReason.WAR_END);
        }

        LandsLog.getScheduler().runTask(() -> {

            // For winner commands, the winner placeholders take each winning claim in turn while
            // the loser placeholders take the whole loser. Loser commands mirror this. For
            // example, 2 winner commands and 3 winning claims dispatch 6 commands.
            String[] vars = {"{winner}", "{winner_name}", "{loser}", "{loser_name}", "{winner_owner}", "{loser_owner}"};

            for (String cmd : config.getStringList("end.winner.winner-cmds")) {
                for (ClaimedLand claim : winner.getChildren()) {
                    ChunkCosts.dispatchConsoleCommand(StringUtils.replaceEach(cmd, vars, new String[]{claim.getCMDName(), claim.getName(), loser.getCMDName(), loser.getName(), LandsLog.getPlugin().getUtils().getNameOf(claim.getOwnerUID()), LandsLog.getPlugin().getUtils().getNameOf(loser.getOwnerUID())}));
                }
            }

            for (String cmd : config.getStringList("end.loser.loser-cmds")) {
                for (ClaimedLand claim : loser.getChildren()) {
                    ChunkCosts.dispatchConsoleCommand(StringUtils.replaceEach(cmd, vars, new String[]{winner.getCMDName(), winner.getName(), claim.getCMDName(), claim.getName(), LandsLog.getPlugin().getUtils().getNameOf(winner.getOwnerUID()), LandsLog.getPlugin().getUtils().getNameOf(claim.getOwnerUID())}));
                }
            }
        });

        // The loser's owner account is the source of the payment, looked up through its owner
        // UUID.
        OfflinePlayer from = Bukkit.getOfflinePlayer(loser.getOwnerUID());

        double balance = Lands.getPlugin().getEconomy().getBalance(from, loser);
        double reward = getReward(winner);

        // The reward is capped at what the loser holds. For example, a reward of 500 against a
        // balance of 300 moves 300, so the withdrawal never exceeds the balance that was read.
        if (reward > balance) {
            reward = balance;
        }

        Lands.getPlugin().getEconomy().withdraw(from, reward, loser);
        Lands.getPlugin().getEconomy().deposit(Bukkit.getOfflinePlayer(winner.getOwnerUID()), reward, winner);
    }

    @Override
    public void end() {
        AbstractMemberHolder winner = this.determineWinner();
        end(winner, false, getReward(winner));
    }

    @NotNull
    public ActiveWarStatsData attackerStatsLocal() {
        return this.attackerStats;
    }

    @NotNull
    @Override
    public Collection<? extends CaptureFlag> getCaptureFlags() {

        List<CaptureFlag> list = new ArrayList<>();

        for (ClaimedLand claim : attacker.getChildren()) {
            list.addAll(claim.getBlocks(LandBlockType.CAPTURE_FLAG).stream().map(landBlock -> (CaptureFlagBlock) landBlock).collect(Collectors.toList()));
        }

        for (ClaimedLand claim : defender.getChildren()) {
            list.addAll(claim.getBlocks(LandBlockType.CAPTURE_FLAG).stream().map(landBlock -> (CaptureFlagBlock) landBlock).collect(Collectors.toList()));
        }

        return list;
    }

    @NotNull
    public ActiveWarStatsData defenderStatsLocal() {
        return this.defenderStats;
    }

    @SuppressWarnings("ConstantConditions")
    @NotNull
    public AbstractMemberHolder getLoserHolder() {
        return this.isAttackerLeading() ? defender : attacker;
    }

    @NotNull
    @Override
    public Collection<? extends WarPlayer> getOnlineAttackers() {
        return attackers.values();
    }

    @NotNull
    @Override
    public Collection<? extends WarPlayer> getOnlineDefenders() {
        return defenders.values();
    }

    @Nullable
    @Override
    public Collection<? extends CaptureFlag> getPlacedByTeam(@NotNull WarTeam team) {
        Collection<CaptureFlag> capturePoints = null;

        for (CaptureFlag captureFlag : this.getCaptureFlags()) {
            if (captureFlag.getTeam() == team) {
                if (capturePoints == null) {
                    capturePoints = new ArrayList<>();
                }

                capturePoints.add(captureFlag);
            }
        }

        return capturePoints;
    }

    @Override
    public double getReward(@Nullable MemberHolder winner) {
        if (winner == null) {
            return 0;
        }

        WarConfig config = WarConfig.getInstance();
        String loc = "end.robbery";

        double percent = config.getDouble(loc);

        double balance;

        if (winner.getWarTeam() == WarTeam.ATTACKER) {
            balance = Lands.getPlugin().getEconomy().getBalance(Bukkit.getOfflinePlayer(this.defender.getOwnerUID()), this.defender);
        } else {
            balance = Lands.getPlugin().getEconomy().getBalance(Bukkit.getOfflinePlayer(this.attacker.getOwnerUID()), this.attacker);
        }

        TributeType rewardType = config.getRewardMode(loc + ".nm");

        return rewardType == TributeType.PERCENTAGE ? Formatter.roundValue(balance / 100) * percent : percent;
    }

    @NotNull
    public ActiveWarStats getStatsForTeam(@NotNull WarTeam team) {
        return team == WarTeam.ATTACKER ? this.attackerStats : this.defenderStats;
    }

    @NotNull
    public WarTeam getTeamOf(@NotNull Player player) {
        if (attackers.containsKey(player)) {
            return WarTeam.ATTACKER;
        }

        if (defenders.containsKey(player)) {
            return WarTeam.DEFENDER;
        }

        return WarTeam.NEUTRAL;
    }

    @Override
    public long getTimeLeft() {
        return WarConfig.getInstance().getDuration("war-timeout") - DateUtils.getDurationIn(started, "s");
    }

    @Override
    public String getTimeLeftFormatted(@Nullable PlayerData player) {
        long timeLeft = getTimeLeft();

        // A zero or negative remainder is displayed as 60 seconds instead of a non-positive
        // duration.
        if (timeLeft <= 0) {
            timeLeft = 60;
        }

        return TimeUtil.formatDuration(player, timeLeft);
    }

    @Override
    public WarPlayer getWarPlayer(@NotNull LandPlayer player) {
        if (getTeam(player) == WarTeam.ATTACKER) {
            return attackers.get(player.getPlayer());
        } else {
            return defenders.get(player.getPlayer());
        }
    }

    @Nullable
    public AbstractMemberHolder determineWinner() {
        float attackerPoints = attackerStats.getPointsTotal();
        float defenderPoints = defenderStats.getPointsTotal();

        return attackerPoints > defenderPoints ? attacker : (attackerPoints == defenderPoints ? null : defender);
    }

    @Override
    public boolean hasFlag(@NotNull Land land, @NotNull LandPlayer player, @NotNull RoleFlag flag, @Nullable Material material, boolean sendDenied) {
        ClaimedLand claimedLand = (ClaimedLand) land;
        PlayerLandData landsPlayer = (PlayerLandData) player;

        if (!flag.isActiveInWar()) {
            boolean proceed = false;

            if (material != null) {
                // Only BLOCK_BREAK and BLOCK_PLACE can use the material lists. Any other inactive
                // flag always falls through to the denial branch.
                if (flag == Flags.BLOCK_BREAK) {
                    proceed = blockBreakMaterials.contains(material);
                } else if (flag == Flags.BLOCK_PLACE) {
                    proceed = blockPlaceMaterials.contains(material);
                }
            }

            if (!proceed) {
                if (landsPlayer.hasPermission(flag.getBypassPermission())) {
                    return true;
                }

                if (sendDenied) {
                    flag.sendDeniedInWar(landsPlayer, (ClaimedLand) land);
                }

                return false;
            }
        }

        if (!WarConfig.getInstance().getBoolean("allies.war-field")) {
            if (!isInvolved(claimedLand)) {
                if (landsPlayer.hasPermission(flag.getBypassPermission())) {
                    return true;
                }

                if (sendDenied) {
                    // Throws with this message if the player belongs to neither party of the war.
                    landsPlayer.sendMessage("wars.noaccess.allies", new String[]{"{land}",}, new String[]{Objects.requireNonNull(getPartyOf(landsPlayer.getUID()), "this shouldn't be called for players, not part of this war").getColorName()});
                }

                return false;
            }
        }

        // minDefenders is static, so it applies to every war at once. With the default of 2, a
        // land with one online player cannot be pillaged.
        if (minDefenders > 0) {
            int total = claimedLand.getOnlineLandPlayers().size();

            if (total < minDefenders) {
                if (landsPlayer.hasPermission(flag.getBypassPermission())) {
                    return true;
                }

                if (sendDenied) {
                    landsPlayer.sendMessage("wars.noaccess.pillage", new String[]{"{defenders}", "{land}",}, new String[]{String.valueOf(minDefenders), claimedLand.getColorName()});
                }

                return false;
            }
        }

        return true;
    }

    @Override
    public boolean hasFlag(@NotNull WarSetting setting) {
        return setting.isEnabled();
    }

    @Override
    public boolean isEndingSoon() {
        return attackerStats.getPointsTotal() >= pointsNeeded || defenderStats.getPointsTotal() >= pointsNeeded || WarConfig.getInstance().getDuration("war-timeout") - DateUtils.getDurationIn(started, "s") <= 0;
    }

    @Override
    public boolean isParticipating(@NotNull LandPlayer player) {
        Player bukkitPlayer = player.getPlayer();
        return defenders.containsKey(bukkitPlayer) || attackers.containsKey(bukkitPlayer);
    }

    /**
     * Registers the war in the database, on every child claim of both parties, and on nation
     * holders themselves, then posts WarStartEvent. freshStart is read before the start time is
     * stamped, so a war restored with a saved start time resumes silently. Player registration,
     * inbox messages and the broadcast run later in a scheduled task.
     */
    public static void startWar(War war) {
        Lands.getPlugin().getDatabase().addWar(war);

        for (MemberHolder warEntity : war.getEntities()) {
            AbstractMemberHolder entity = (AbstractMemberHolder) warEntity;
            entity.getChildren().forEach(landClaim -> landClaim.addWar(war));

            if (warEntity.getType() == HolderType.NATION) {
                entity.addWar(war);
            }
        }

        EventBus.post(new WarStartEvent(war));

        boolean freshStart = war.getStarted() == 0;

        if (freshStart) {
            war.setStarted(System.currentTimeMillis());
        }

        LandsLog.getScheduler().runTask(() -> {
            MemberHolder attacker = war.getAttacker();
            MemberHolder defender = war.getDefender();

            attacker.getOnlineLandPlayers().forEach(landsPlayer -> ((PlayerLandData) landsPlayer).addWar(war));
            defender.getOnlineLandPlayers().forEach(landsPlayer -> ((PlayerLandData) landsPlayer).addWar(war));

            if (freshStart) {  //fresh start
                // The inbox messages use time formatted without a player. The broadcast formats
                // the time separately for each recipient.
                String timeLeft = war.getTimeLeftFormatted(null);
                ((AbstractMemberHolder) war.getDefender()).addInboxMessage(new StoredInboxMessage(InboxCategory.WAR, "war.start", new String[]{"{0}", "{1}"}, new String[]{attacker.getWarName(), timeLeft}, true), true, null);
                ((AbstractMemberHolder) war.getAttacker()).addInboxMessage(new StoredInboxMessage(InboxCategory.WAR, "war.start", new String[]{"{0}", "{1}"}, new String[]{defender.getWarName(), timeLeft}, true), true, null);

                AbstractLandsStorage database = Lands.getPlugin().getDatabase();
                war.broadcast("wars.start.broadcast", new String[]{"{attacker}", "{defender}", "{time}"}, player -> new String[]{attacker.getWarName(), defender.getWarName(), war.getTimeLeftFormatted(database.getPlayerOrDefault(player))}, true);
            }
        });
    }

    @Override
    public void removeOnlinePlayer(@NotNull LandPlayer player, boolean leaving) {
        long logoff = WarConfig.getInstance().getDuration("invading.restrictions.cooldown_logging");

        Player bukkit = player.getPlayer();

        if (logoff == 0 || !leaving) {
            if (attackers.remove(bukkit) == null) {
                defenders.remove(bukkit);
            }
        } else {
            // An untracked player keeps size -1, which falls through to the immediate removal
            // branch; that branch removes nothing.
            int size = -1;
            WarTeam team = WarTeam.NEUTRAL;

            if (attackers.containsKey(bukkit)) {
                size = attackers.size();
                team = WarTeam.ATTACKER;
            } else if (defenders.containsKey(bukkit)) {
                size = defenders.size();
                team = WarTeam.DEFENDER;
            }

            if (size == 1) {
                WarTeam finalTeam = team;

                // The delay runs asynchronously and then hands off to runTask, so the map is
                // changed there rather than on the async thread.
                LandsLog.getScheduler().runTaskLaterAsynchronously(() -> LandsLog.getScheduler().runTask(() -> {
                    if (bukkit.isOnline()) {
                        return;
                    }

                    if (finalTeam == WarTeam.ATTACKER) {
                        attackers.remove(bukkit);
                    } else {
                        defenders.remove(bukkit);
                    }
                }), logoff, TimeUnit.SECONDS);
            } else {
                if (attackers.remove(bukkit) == null) {
                    defenders.remove(bukkit);
                }
            }
        }

        if (WarConfig.hidePlayer) {
            for (MapIntegration integration : Lands.getPlugin().integrationList) {
                try {
                    integration.showPlayer(bukkit);
                } catch (Throwable e) {
                    LandsLog.logError("Failed to show player in " + integration.getIntegrationName() + ".", e);
                }
            }
        }
    }

    @Override
    public void sendCurrentInfo(@Nullable LandPlayer player) {
        ActiveWarStats attackerStats = attackerStatsLocal();
        ActiveWarStats defenderStats = defenderStatsLocal();

        String[] vars = new String[]{
                "{time}", "{attacker}", "{att_cap}", "{att_kills}", "{att_bar}", "{att_points}", "{towin}", "{defender}", "{def_cap}", "{def_kills}", "{def_bar}", "{def_points}", "{cmd}"
        };

        String[] values = new String[]{
                "", attacker.getWarName(), String.valueOf(attackerStats.getCaptures()),
                String.valueOf(attackerStats.getKills()), ColorUtil.buildBar(
                (attackerStats.getProgress(this)), 50, '|', ChatColor.GREEN, ChatColor.GRAY), String.valueOf(attackerStats.getPointsTotal()),
                String.valueOf(this.pointsNeeded), defender.getWarName(), String.valueOf(defenderStats.getCaptures()),
                String.valueOf(defenderStats.getKills()), ColorUtil.buildBar((defenderStats.getProgress(this)),
                50, '|', ChatColor.GREEN, ChatColor.GRAY), String.valueOf(defenderStats.getPointsTotal()),
                "wars menu"
        };

        if (player != null) {
            String time = getTimeLeftFormatted(player);
            values[0] = time;

            player.sendMessage("wars.info.war", vars, values);
        } else {
            this.getOnlineAttackers().forEach(member -> {
                LandPlayer landPlayer = member.getLandPlayer();
                values[0] = this.getTimeLeftFormatted(landPlayer);

                landPlayer.sendMessage("wars.info.war", vars, values);
            });

            this.getOnlineDefenders().forEach(member -> {
                LandPlayer landPlayer = member.getLandPlayer();
                values[0] = this.getTimeLeftFormatted(landPlayer);

                landPlayer.sendMessage("wars.info.war", vars, values);
            });
        }
    }

    @Override
    public void terminateForParty(AbstractMemberHolder winner, boolean surrendered, double loss, @Nullable Player trigger) {

        if (winner == null) {
            // Both sides are shown the defender's total. When the null winner came from
            // determineWinner, the two totals are equal.
            String points = String.valueOf(this.defenderStatsLocal().getPointsTotal());
            attacker.addInboxMessage(new StoredInboxMessage(InboxCategory.WAR, "war.end.draw", new String[]{"{0}", "{1}"}, new String[]{defender.getWarName(), points}, true), false, trigger);
            defender.addInboxMessage(new StoredInboxMessage(InboxCategory.WAR, "war.end.draw", new String[]{"{0}", "{1}"}, new String[]{attacker.getWarName(), points}, true), false, trigger);

            String[] vars = new String[]{"{attacker}", "{defender}", "{time}"};
            String[] values = new String[]{attacker.getWarName(), defender.getWarName(), ""};
            AbstractLandsStorage database = Lands.getPlugin().getDatabase();

            broadcast("wars.end.draw", vars, player -> {
                values[2] = TimeUtil.formatDuration(database.getPlayerOrDefault(player), DateUtils.getDurationIn(started, "s"));
                return values;
            }, false);
        } else if (!surrendered) {
            String time = TimeUtil.formatDuration(null, DateUtils.getDurationIn(started, "s"));

            StoredInboxMessage winnerMessage;
            StoredInboxMessage loserMessage;

            // Each message lists the opponent's name, the receiving side's points, the opponent's
            // points and the elapsed time, so the point values swap order between winner and
            // loser.
            if (winner.getWarTeam() == WarTeam.ATTACKER) {
                winnerMessage = new StoredInboxMessage(InboxCategory.WAR, "war.end.won", new String[]{"{0}", "{1}", "{2}", "{3}"}, new String[]{defender.getWarName(), String.valueOf(attackerStatsLocal().getPointsTotal()), String.valueOf(defenderStatsLocal().getPointsTotal()), time}, true);
                loserMessage = new StoredInboxMessage(InboxCategory.WAR, "war.end.lost", new String[]{"{0}", "{1}", "{2}", "{3}"}, new String[]{attacker.getWarName(), String.valueOf(defenderStatsLocal().getPointsTotal()), String.valueOf(attackerStatsLocal().getPointsTotal()), time}, true);
            } else {
                winnerMessage = new StoredInboxMessage(InboxCategory.WAR, "war.end.won", new String[]{"{0}", "{1}", "{2}", "{3}"}, new String[]{attacker.getWarName(), String.valueOf(defenderStatsLocal().getPointsTotal()), String.valueOf(attackerStatsLocal().getPointsTotal()), time}, true);
                loserMessage = new StoredInboxMessage(InboxCategory.WAR, "war.end.lost", new String[]{"{0}", "{1}", "{2}", "{3}"}, new String[]{defender.getWarName(), String.valueOf(attackerStatsLocal().getPointsTotal()), String.valueOf(defenderStatsLocal().getPointsTotal()), time}, true);
            }

            winner.addInboxMessage(winnerMessage, true, null);
            ((AbstractMemberHolder) getEnemy(winner)).addInboxMessage(loserMessage, true, null);

            String[] vars = new String[]{"{attacker}", "{defender}", "{time}"};
            String[] values = new String[]{attacker.getWarName(), defender.getWarName(), time};

            broadcast("wars.end.broadcast", vars, player -> values, true);
        } else {
            String[] vars = new String[]{"{object}", "{enemy}", "{tribute}"};
            String[] values = new String[]{getEnemy(winner).getWarName(), winner.getWarName(), Formatter.formatValue(loss)};
            broadcast("wars.end.surrender", vars, player -> values, false);
        }
    }

    @Override
    public void setAffectedPlayers(@NotNull String key, ImmutableMap.@NotNull Builder<String, Collection<UUID>> builder) {
        super.setAffectedPlayers(key, builder);

        MemberHolder winner = determineWinner();

        if (winner != null) {
            winner.setAffectedPlayers(key + "winner_", builder);
        }

        this.getLoserHolder().setAffectedPlayers(key + "loser_", builder);
    }

    @Override
    public void setExpressionVariables(@NotNull String key, ImmutableMap.@NotNull Builder<String, Object> builder, @Nullable UUID uuid) {
        super.setExpressionVariables(key, builder, uuid);

        MemberHolder winner = determineWinner();

        if (winner != null) {
            winner.setExpressionVariables(key + "winner_", builder, uuid);
        }
    }

    /**
     * Does nothing unless the nametag config is on. A player who already has a board simply gets
     * it reapplied. Otherwise a new board is built on a scheduled task with a "lands_enemy" and a
     * "lands_ally" team. The joining player is added to the matching team on every online
     * participant's board, and those participants are added to the matching team on the new board.
     * The new board is then stored on the WarPlayer.
     */
    public static void setNametags(War war, @NotNull PlayerLandData player, WarTeam team) {
        if (!WarConfig.getInstance().getBoolean("nametag")) {
            return;
        }

        Checks.requireNonNull(player, "player");

        // Expects the player to already have a WarPlayer in this war; addOnlinePlayer ensures this
        // by filling the map before calling.
        WarPlayer warPlayer = war.getWarPlayer(player);
        Scoreboard scoreboard = warPlayer.getScoreboard();

        if (scoreboard == null) {
            LandsLog.getScheduler().runTask(() -> {
                Scoreboard newBoard = Bukkit.getScoreboardManager().getNewScoreboard();

                Team enemyTeam = newBoard.registerNewTeam("lands_enemy");
                enemyTeam.setPrefix(Messages2.getConfig().getString("wars.nametag.enemy"));
                enemyTeam.setColor(org.bukkit.ChatColor.RED);

                Team allyTeam = newBoard.registerNewTeam("lands_ally");
                allyTeam.setPrefix(Messages2.getConfig().getString("wars.nametag.ally"));
                allyTeam.setColor(org.bukkit.ChatColor.GREEN);
                // The joining player is entered by display name, while other members are entered
                // by their account name.
                allyTeam.addEntry(player.getDisplayName());

                if (team == WarTeam.ATTACKER) {
                    Collection<? extends WarPlayer> defenders = war.getOnlineDefenders();

                    if (!defenders.isEmpty()) {

                        defenders.forEach(member -> {
                            // Members without a board are skipped in both directions, so they see
                            // no tag for the new player and get none on the new board.
                            Scoreboard scoreboard1 = member.getScoreboard();

                            if (scoreboard1 == null) {
                                return;
                            }

                            Team enemyTeam1 = scoreboard1.getTeam("lands_enemy");
                            enemyTeam1.addEntry(player.getDisplayName());

                            enemyTeam.addEntry(member.getLandPlayer().getPlayer().getName());
                        });
                    }

                    Collection<? extends WarPlayer> attacker = war.getOnlineAttackers();

                    if (!attacker.isEmpty()) {

                        attacker.forEach(member -> {
                            Scoreboard scoreboard1 = member.getScoreboard();

                            if (scoreboard1 == null) {
                                return;
                            }

                            Team allyTeam1 = scoreboard1.getTeam("lands_ally");
                            allyTeam1.addEntry(player.getDisplayName());

                            allyTeam.addEntry(member.getLandPlayer().getPlayer().getName());
                        });
                    }
                } else if (team == WarTeam.DEFENDER) {
                    Collection<? extends WarPlayer> defenders = war.getOnlineDefenders();

                    if (!defenders.isEmpty()) {
                        defenders.forEach(member -> {
                            Scoreboard scoreboard1 = member.getScoreboard();

                            if (scoreboard1 == null) {
                                return;
                            }

                            Team allyTeam1 = scoreboard1.getTeam("lands_ally");
                            allyTeam1.addEntry(player.getDisplayName());

                            allyTeam.addEntry(member.getLandPlayer().getPlayer().getName());
                        });
                    }

                    Collection<? extends WarPlayer> attacker = war.getOnlineAttackers();

                    if (!attacker.isEmpty()) {
                        attacker.forEach(member -> {
                            Scoreboard scoreboard1 = member.getScoreboard();

                            if (scoreboard1 == null) {
                                return;
                            }

                            Team enemyTeam1 = scoreboard1.getTeam("lands_enemy");
                            enemyTeam1.addEntry(player.getDisplayName());

                            enemyTeam.addEntry(member.getLandPlayer().getPlayer().getName());
                        });
                    }
                }

                warPlayer.setScoreboard(newBoard);
            });
        } else {
            // Reuses the board stored earlier without rebuilding its teams.
            player.getPlayer().setScoreboard(scoreboard);
        }
    }

    /**
     * Writes each side's id and stats. Land parties use the "att"/"def" keys and any other holder
     * type uses "attn"/"defn".
     */
    public static JsonObject warToJson(War war) {
        JsonObject json = new JsonObject();

        JsonObject attacker = new JsonObject();
        attacker.addProperty("id", war.getAttacker().getId());
        attacker.add("stats", ActiveWarStatsData.toJson(war.getAttackerStats()));

        json.add(war.getAttacker().getType() == HolderType.LAND ? "att" : "attn", attacker);

        JsonObject defender = new JsonObject();
        defender.addProperty("id", war.getDefender().getId());
        defender.add("stats", ActiveWarStatsData.toJson(war.getDefenderStats()));

        json.add(war.getDefender().getType() == HolderType.LAND ? "def" : "defn", defender);

        return json;
    }

    @Override
    public JsonObject toExtendedJson() {
        JsonObject json = new JsonObject();
        json.add("teams", toJson());

        json.addProperty("started", started);
        json.addProperty("tribute", this.tribute);
        return json;
    }

    @Override
    @Nullable
    public MemberHolder getWinner() {
        return this.determineWinner();
    }

    @Override
    @NotNull
    public WarStats getStats(@NotNull WarTeam team) {
        return this.getStatsForTeam(team);
    }

    @Override
    @NotNull
    public ActiveWarStats getDefenderStats() {
        return this.defenderStatsLocal();
    }

    @Override
    @NotNull
    public ActiveWarStats getAttackerStats() {
        return this.attackerStatsLocal();
    }

    /**
     * Mutable static shared by every war and read by hasFlag's pillage gate; 0 or less disables
     * that gate.
     */
    public static int minDefenders = 2;
}
