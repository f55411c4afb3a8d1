/*
 * Links an attacker and a target in a timed combat tag that both players hold until it is removed.
 * The constructor clamps the duration, optionally shares a countdown bar with both players, starts
 * a once-per-second async timer when the duration is positive, and registers the tag on each
 * player. Time left counts from the last refresh, so refresh() restarts the countdown at the full
 * duration. The timer updates the bar each second and calls remove() once time runs out, which
 * cancels the timer, detaches the tag from both players and removes the bar.
 */
package me.selsarel.lands.map;

import java.util.concurrent.TimeUnit;

import me.selsarel.lands.internal.display.bossbar.group.BossBarGroup;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.LandsIntegration;
import me.selsarel.lands.api.framework.scheduling.task.Task;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.player.combat.CombatTag;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.player.LandPlayerBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CombatTagImpl implements CombatTag {

    public static long defaultDuration;
    private final LandPlayerBase target;
    private final LandPlayerBase attacker;
    private final Task timerTask;
    @Nullable
    private final BossBarGroup tagMessage;
    /**
     * Millisecond timestamp the countdown runs from; volatile because refresh() writes it while
     * the async timer thread reads it.
     */
    private volatile long lastRefresh = System.currentTimeMillis();
    private final long duration;
    @Nullable
    private final LandsIntegration integration;

    public CombatTagImpl(@Nullable LandsIntegration integration, LandPlayerBase attacker, LandPlayerBase target, long durationSeconds, boolean message) {
        if (attacker.equals(target)) {
            throw new IllegalArgumentException("Attacker and target can't be the same.");
        }

        this.target = target;
        this.integration = integration;
        this.attacker = attacker;
        // Negative input becomes 0, which makes the tag expired and never active; the shown
        // message still formats the raw value.
        this.duration = Math.max(0, durationSeconds);

        if (message) {
            final Object result = attacker.showMessage("combat.tag", new String[]{"{time}"}, new String[]{TimeFormatter.format(attacker, durationSeconds)});

            // Only a boss-bar result is kept, and adding the target lets both sides see the same
            // countdown; any other display type leaves tagMessage null, so updates and removal
            // skip it.
            if (result instanceof BossBarGroup) {
                this.tagMessage = (BossBarGroup) result;
                this.tagMessage.addPlayer(target.getPlayer());
            } else {
                this.tagMessage = null;
            }
        } else {
            this.tagMessage = null;
        }

        // With zero or negative input no timer runs, so nothing calls remove() on its own.
        if (durationSeconds > 0) {
            this.timerTask = LandsLogger.getScheduler().runTaskTimerAsynchronously(() -> {
                final long timeLeft = getTimeLeft();

                if (timeLeft < 1) {
                    remove();
                } else {
                    updateTimer(timeLeft);
                }
            }, 1L, 1L, TimeUnit.SECONDS);
        } else {
            this.timerTask = null;
        }

        attacker.setCombatTag(this);
        target.setCombatTag(this);
    }

    public final boolean isExpired() {
        // Since duration is clamped at 0, only a zero-length tag counts as expired.
        return this.duration < 1;
    }

    private void updateTimer(final long timeLeft) {
        if (tagMessage != null) {
            final LandsDataManager database = Lands.getPlugin().getDatabase();

            tagMessage.update(new String[]{"{time}"}, player -> {
                return new String[]{isExpired() ? Messages.getMessages(player).getString("never") : TimeFormatter.format(database.getLandPlayer(player), timeLeft)};
            }, null);
            // Fills the bar in proportion to time left, e.g. 4 of 10 seconds gives 0.4; duration
            // is positive here because only the timer calls this, and the timer exists only for
            // positive durations.
            tagMessage.setProgress((double) timeLeft * (1d / this.duration));
        }
    }

    @Override
    public long getTimeLeft() {
        // E.g. a duration of 15 refreshed 6 seconds ago gives 9; the result is floored at 0 once
        // elapsed time passes the duration.
        return Math.max(0, this.duration - elapsedSeconds());
    }

    @NotNull
    public LandPlayerBase getOpponent(@NotNull final LandPlayer landPlayer) {
        if (landPlayer.equals(this.attacker)) {
            return this.target;
        } else if (landPlayer.equals(this.target)) {
            return this.attacker;
        }

        throw new IllegalArgumentException("Player does not belong to combat tag.");
    }

    @NotNull
    public LandPlayerBase attackerLand() {
        return this.attacker;
    }

    @NotNull
    public LandPlayerBase targetLand() {
        return this.target;
    }

    @Override
    public long getDuration() {
        return this.duration;
    }

    public boolean refresh(@NotNull final LandPlayerBase target) {
        // Only the target side may restart the countdown; the attacker or an outsider gets false
        // and the clock is left untouched.
        if (!this.target.equals(target)) {
            return false;
        } else {
            this.lastRefresh = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * Whether the tag binds the player: it is still running and the player is one of its two
     * sides.
     */
    public boolean blocks(@NotNull LandPlayerBase player) {
        return isActive() && (attacker.equals(player) || target.equals(player));
    }

    public boolean isActive() {
        // Measured from the last refresh, so each refresh grants a fresh full duration; a
        // zero-duration tag is never active.
        return elapsedSeconds() < this.duration;
    }

    @Override
    public void remove() {
        if (this.timerTask != null) {
            this.timerTask.cancel();
        }

        attacker.clearCombatTag(this);
        target.clearCombatTag(this);

        if (this.tagMessage != null) {
            this.tagMessage.remove();
        }
    }

    private long elapsedSeconds() {
        return TimeFormatter.secondsSince(this.lastRefresh);
    }

    @Override
    @NotNull
    public LandPlayer getTarget() {
        return targetLand();
    }

    @Override
    @NotNull
    public LandPlayer getAttacker() {
        return attackerLand();
    }
}
