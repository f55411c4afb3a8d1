/*
 * Tracks a combat tag between two different players. It registers itself with both players' data
 * and can show a countdown message, adding the target as a second viewer when that message is an
 * action bar. For a positive duration it runs an asynchronous check once per second that refreshes
 * the bar, or removes the tag once the time since the last hit reaches the duration. touch
 * restarts the countdown, and remove undoes the registration, cancels the timer and stops the bar.
 */
package me.selsarel.lands.command.map;

import java.util.concurrent.TimeUnit;

import me.selsarel.lands.Lands;
import me.selsarel.lands.core.EventUtils.TimeUtil;
import me.selsarel.lands.core.LandsLog;
import me.selsarel.lands.core.message.display.bar.ActionBar;
import me.selsarel.lands.api.LandsIntegration;
import me.selsarel.lands.api.framework.scheduling.task.Task;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.player.combat.CombatTag;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.core.enchant.item.factory.ItemFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CombatTagImpl implements CombatTag {

    private final PlayerLandData attacker, target;
    @Nullable
    private final ActionBar actionBar;
    @Nullable
    private final LandsIntegration integration;
    private final Task task;
    /**
     * Tag length in seconds, clamped at zero; it is compared with the whole seconds that have
     * passed since lastHit.
     */
    private final long duration;
    /**
     * Start of the countdown, set at creation and moved forward by touch when touch is called with
     * this tag's target.
     */
    private long lastHit = System.currentTimeMillis();
    public static long combatTimeoutStatic;

    /**
     * Equality is checked against the two stored data objects; a player that is neither side
     * throws instead of returning null.
     */
    @NotNull
    public PlayerLandData getOpponent(LandPlayer player) {
        if (player.equals(attacker)) {
            return target;
        }

        if (player.equals(target)) {
            return attacker;
        }

        throw new IllegalArgumentException("Player does not belong to combat tag.");
    }

    public CombatTagImpl(@Nullable LandsIntegration integration, PlayerLandData attacker, PlayerLandData target, long time, boolean message) {
        // Checked before any field is set or any message is sent, so a self-tag fails with no side
        // effects.
        if (attacker.equals(target)) {
            throw new IllegalArgumentException("Attacker and target can't be the same.");
        }

        this.attacker = attacker;
        this.integration = integration;
        this.target = target;
        this.duration = Math.max(0, time);

        if (message) {
            // The countdown goes to the attacker, formatted with the attacker's settings; the
            // target is added as a viewer only when the send returns an ActionBar, and otherwise
            // no bar is kept and updateBar does nothing.
            final Object result = attacker.sendMessage("combat.tag", new String[]{"{time}"}, new String[]{TimeUtil.format(attacker, time)});
            this.actionBar = result instanceof ActionBar ? (ActionBar) result : null;

            if (this.actionBar != null) {
                this.actionBar.viewers.addViewer(target);
            }
        } else {
            this.actionBar = null;
        }

        // A zero or negative time schedules nothing, so the tag never ends on its own and stays
        // until remove is called; isActive is false for it because elapsed is never below zero.
        if (time > 0) {
            this.task = LandsLog.getScheduler().runTaskTimerAsynchronously(() -> {
                final long remaining = getTimeLeft();

                // getTimeLeft floors at zero, so remaining below 1 means the full duration has
                // passed since the last hit; e.g. duration 15 with a last hit 15 s ago gives 0,
                // and the tag is removed.
                if (remaining < 1) {
                    remove();
                } else {
                    updateBar(remaining);
                }

            }, 1, 1, TimeUnit.SECONDS);
        } else {
            this.task = null;
        }

        attacker.addCombatTag(this);
        target.addCombatTag(this);
    }

    /**
     * True only when duration is zero, which is the case for a tag created with a time of zero or
     * less.
     */
    public final boolean isExpired() {
        return duration < 1L;
    }

    private void updateBar(long remaining) {
        if (actionBar != null) {
            final AbstractLandsStorage storage = Lands.getPlugin().getDatabase();

            actionBar.updateMessage(new String[]{"{time}"}, (player) -> {
                final String time;
                if (isExpired()) {
                    time = ItemFactory.forPlayer(player).getString("never");
                } else {
                    time = TimeUtil.format(storage.getPlayerOrDefault(player), remaining);
                }

                return new String[]{time};
            }, null);

            // The bar fraction is remaining divided by duration, e.g. 6 of 10 seconds left gives
            // 0.6; this runs only from the timer, which exists only when duration is at least 1,
            // so the divisor is never zero.
            this.actionBar.setProgress(remaining * (1D / duration));
        }
    }

    @Override
    public long getTimeLeft() {
        return Math.max(0, duration - elapsed());
    }

    @NotNull
    public PlayerLandData getAttackerData() {
        return attacker;
    }

    @NotNull
    public PlayerLandData getTargetData() {
        return target;
    }

    @Override
    @NotNull
    public LandPlayer getTarget() {
        return getTargetData();
    }

    @Override
    @NotNull
    public LandPlayer getAttacker() {
        return getAttackerData();
    }

    @Override
    public long getDuration() {
        return duration;
    }

    /**
     * Refreshes the countdown only for this tag's target; any other player, the attacker included,
     * leaves it unchanged and gets false.
     */
    public boolean touch(PlayerLandData target) {
        if (!this.target.equals(target)) {
            return false;
        }

        // Refresh the time of the last hit
        this.lastHit = System.currentTimeMillis();
        return true;
    }

    public boolean isActive() {
        return elapsed() < duration;
    }

    /**
     * Also called by the timer once time runs out; the timer is cancelled only if one was created.
     */
    @Override
    public void remove() {
        if (this.task != null) {
            this.task.cancel();
        }

        this.attacker.removeCombatTag(this);
        this.target.removeCombatTag(this);

        if (actionBar != null) {
            this.actionBar.stop();
        }
    }

    /**
     * Whole seconds since the last hit, computed by TimeUtil from the millisecond timestamp.
     */
    private int elapsed() {
        return TimeUtil.secondsSince(lastHit);
    }
}
