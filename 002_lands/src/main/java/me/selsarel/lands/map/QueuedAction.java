/*
 * Schedules a repeating callable on the owner's entity and tracks it as the owner's cooldown task
 * until it stops. Each run first resends the start message when its display type is not chat, then
 * calls the callable and checks the configured stop time. stop() cancels the task, runs onStop,
 * clears the cooldown slot and can announce the stop.
 */
package me.selsarel.lands.map;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.common.message.Message;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.api.framework.scheduling.task.Task;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;

import org.jetbrains.annotations.NotNull;

/**
 * Repeating claim or unclaim job bound to one player. It ends when the callable returns false or
 * throws, when the configured stop time passes, or when stop() is called. It runs every periodTicks
 * ticks (50 ms each).
 */
public class QueuedAction {

	public final AutoActionType type;
	private final LandPlayerBase owner;
	private final Runnable onStop;
	private final long startTime = System.currentTimeMillis();
	private final Task task;
	/**
	 * Volatile so isActive() sees a stop() made from another thread.
	 */
	private volatile boolean stopped;

	public Task getTask() {
		return task;
	}

	public QueuedAction(AutoActionType type, LandPlayerBase owner, int periodTicks, @NotNull final Callable<Boolean> callable, @NotNull final Runnable onStop) {
		owner.setCooldownTask(this);

		this.owner = owner;
		this.type = type;
		this.onStop = onStop;

		final Message message = getStartMessage();

		// Chat-type start messages are sent once here, by key, instead of on every run.
		if (!isMessageEnabled()) {
			owner.sendMessageKey(startedKey());
		}

		// The first run comes after 250 ms, then every periodTicks * 50 ms; e.g. 20 ticks gives
		// 1000 ms.
		this.task = LandsLogger.getScheduler().runTaskTimerAtEntity(owner.getPlayer(), () -> {
			if (isMessageEnabled()) {
				message.send(owner.getPlayer(), null, null);
			}

			try {
				if (!callable.call()) {
					stop(true);
					return;
				}
			} catch (Throwable e) {
				LandsLogger.logError("Failed to run auto-action for player: " + owner.toString(), e);
				stop(true);
				return;
			}

			// Checked after the callable, so the run that crosses the limit still does its work.
			if (TimeFormatter.secondsSince(this.startTime) >= LandsConfig.getInstance().getTime("chunk.auto-action.stop")) {
				stop(true);
			}
		}, null, 250L, periodTicks * 50L, TimeUnit.MILLISECONDS);
	}

	public void stop(boolean message) {
		this.stopped = true;
		this.task.cancel();

		// onStop failures are logged and swallowed, so the cooldown slot is still cleared and the
		// message still sent.
		try {
			this.onStop.run();
		} catch (Throwable e) {
			LandsLogger.logError("Failed to run onstop of queueaction", e);
		}

		this.owner.setCooldownTask(null);

		if (message) {
			this.owner.sendMessageKey("auto-action.stopped." + ConfigUtil.toKey(this.type.toString()));
		}
	}

	/**
	 * Whether the action still runs: true until it is stopped.
	 */
	public boolean isActive() {
		return !this.stopped;
	}

	private String startedKey() {
		return "auto-action.started." + ConfigUtil.toKey(this.type.toString());
	}

	@NotNull
	private Message getStartMessage() {
		// Throws NullPointerException when no message exists for the started key; the constructor
		// calls this, so a missing message aborts construction.
		return Objects.requireNonNull(this.owner.getMessages().getMessage(startedKey()), "message is null");
	}

	public boolean isMessageEnabled() {
		return isChatMessage(getStartMessage());
	}

	private boolean isChatMessage(@NotNull final Message message) {
		// True for any display type other than CHAT.
		return message.getType() != Messages.DisplayType.CHAT;
	}

	public enum AutoActionType {
		CLAIM,
		UNCLAIM
	}
}
