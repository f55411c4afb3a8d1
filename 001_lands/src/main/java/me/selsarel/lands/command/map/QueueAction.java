/*
 * Runs a repeating claim or unclaim step for one player until the step returns false, throws, or
 * the configured run time has passed. The constructor sets itself as the player's pending action
 * and schedules the step at the player's entity. The step first runs after 250 ms and then at an
 * interval that Delay derives from startChunks. stop cancels the timer, runs the stop callback,
 * clears the pending action and can announce the end.
 */
package me.selsarel.lands.command.map;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.core.EventUtils.ColorUtil;
import me.selsarel.lands.core.EventUtils.TimeUtil;
import me.selsarel.lands.core.LandsLog;
import me.selsarel.lands.core.message.Message;
import me.selsarel.lands.core.message.Messages2;
import me.selsarel.lands.core.queue.action.delay.Delay;
import me.selsarel.lands.api.framework.scheduling.task.Task;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.config.LandsConfig;

public class QueueAction {

    public final ActionType type;
    private final PlayerLandData owner;
    private final Runnable onStop;
    private final long startTime = System.currentTimeMillis();
    private final Task task;

    public Task getTask() {
        return task;
    }

    public QueueAction(ActionType type, PlayerLandData owner, int startChunks, Callable<Boolean> currentTask, Runnable onstop) {
        owner.setPendingAction(this);
        this.owner = owner;
        this.type = type;
        this.onStop = onstop;
        // Fetched once and reused by every run; getMessage throws if no started message exists for
        // this action type.
        final Message msg = getMessage();

        // A chat-type start message is sent once here; any other type is sent again on each run
        // below.
        if (!isActive()) {
            owner.sendMessage(startedKey());
        }

        this.task = LandsLog.getScheduler().runTaskTimerAtEntity(owner.getPlayer(), () -> {
            if (isActive()) {
                msg.send(owner.getPlayer(), null, null);
            }

            try {
                if (!currentTask.call()) {
                    stop(true);
                    return;
                }
            } catch (Throwable throwable) {
                LandsLog.logError("Failed to run auto-action for player: " + owner.toString(), throwable);
                stop(true);
                return;
            }

            // The limit is read from config on every run and measured in whole seconds from
            // construction.
            if (TimeUtil.secondsSince(startTime) >= LandsConfig.getInstance().getLong("chunk.auto-action.stop")) {
                stop(true);
            }

        }, null, 250L, TimeUnit.SECONDS.toMillis(Delay.getDelay(startChunks)), TimeUnit.MILLISECONDS);
    }

    /**
     * Errors from onStop are logged, not thrown, so the pending action is still cleared and the
     * stop message is still sent.
     */
    public void stop(boolean message) {
        this.task.cancel();

        try {
            this.onStop.run();
        } catch (Throwable throwable) {
            LandsLog.logError("Failed to run onstop of queueaction", throwable);
        }

        this.owner.setPendingAction((QueueAction) null);

        if (message) {
            this.owner.sendMessage("auto-action.stopped." + ColorUtil.toKey(this.type.toString()));
        }
    }

    private String startedKey() {
        return "auto-action.started." + ColorUtil.toKey(this.type.toString());
    }

    private Message getMessage() {
        return Objects.requireNonNull(owner.getMessages().getMessage(startedKey()), "message is null");
    }

    public boolean isActive() {
        return isChatEnabled(getMessage());
    }

    // True when the message is not shown in chat
    private boolean isChatEnabled(Message msg) {
        return msg.getType() != Messages2.MessageType.CHAT;
    }

    public enum ActionType {CLAIM, UNCLAIM}
}
