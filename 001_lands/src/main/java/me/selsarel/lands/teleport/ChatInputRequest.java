/*
 * Holds one pending chat answer of a given InputType. The constructor schedules an asynchronous
 * timeout that finishes the request. handleInput strips colours from the raw text, converts it by
 * type through the name cache, and passes the result to setValue. setValue either runs the action
 * on a scheduled task or, when conversion gave nothing, finishes after a delay. finishAfter
 * cancels the repeating title prompt started by sendPrompt and sets the shared finished flag,
 * after which further finishes do nothing.
 */
package me.selsarel.lands.teleport;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.common.message.title.TitleMessage;
import me.selsarel.lands.core.scheduling.delay.conversion.DelayConverter;
import me.selsarel.lands.api.framework.scheduling.task.Task;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChatInputRequest {
	protected final AreaFilter user;
	protected final InputType owner;
	/**
	 * Repeating prompt task set by sendPrompt; it stays null until a prompt is sent.
	 */
	protected @Nullable Task task;
	protected Object value;
	/**
	 * Returns true when the input was accepted. false, or an exception, leads to a delayed finish
	 * in scheduleCheck.
	 */
	protected Function<ChatInputRequest, Boolean> action;
	protected boolean finished = false;

	/**
	 * Schedules a timeout that finishes the request.
	 */
	public ChatInputRequest(InputType owner, @Nullable AreaFilter user, Function<ChatInputRequest, Boolean> action, long timeout) {
		this.user = user;
		this.action = action;
		this.owner = owner;
		// The timeout is in seconds. If the request already finished, the timed finishAfter(0)
		// returns at once.
		LandsLogger.getScheduler().runTaskLaterAsynchronously(() -> finishAfter(0), DelayConverter.toDelay(timeout), TimeUnit.SECONDS);
	}

	/**
	 * Null input finishes the request immediately. Types OTHER and AREA match no branch, so their
	 * value stays null and setValue finishes the request after 35 seconds.
	 */
	public static void handleInput(@NotNull ChatInputRequest request, @NotNull AreaFilter user, @Nullable String input) {
		Object value = null;

		if (input != null) {
			input = ChatColor.stripColor(input);

			if (request.getInputType() == InputType.UUID) {
				// An unknown name gives null, which is reported to the user and then passed to
				// setValue.
				value = LandsLogger.getLands().getNameCache().getUUID(input, false);

				if (value == null) {
					user.sendMessage("general.input.player", new String[]{"{input}"}, new String[]{input});
				}
			} else if (request.getInputType() == InputType.STRING) {
				value = input;
			} else if (request.getInputType() == InputType.PLAYER_DATA) {
				// The input is normalized by ConfigUtil before the player lookup.
				value = LandsLogger.getLands().getNameCache().findPlayer(ConfigUtil.normalize(input));

				if (value == null) {
					user.sendMessage("general.input.player", new String[]{"{input}"}, new String[]{input});
				}
			}

			request.setValue(value);
		} else {
			request.finishAfter(0);
		}
	}

	/**
	 * Does nothing once finished. The prompt task is cancelled at once, even when finishing is
	 * delayed. The inner check keeps a second scheduled finish from running twice.
	 */
	public void finishAfter(long delay) {
		if (finished) {
			return;
		}

		cancelTask();

		Runnable cons = () -> {
			if (finished) {
				return;
			}

			finished = true;
		};

		if (delay > 0) {
			// The delay is in seconds, e.g. 35 waits 35 seconds; the inner finished check then
			// makes a second pending finish a no-op.
			LandsLogger.getScheduler().runTaskLater(cons::run, DelayConverter.toDelay(delay), TimeUnit.SECONDS);
		} else {
			cons.run();
		}
	}

	public void cancelTask() {
		if (task != null) {
			task.cancel();
		}
	}

	public InputType getInputType() {
		return owner;
	}

	@NotNull
	public Object getValue() {
		return value;
	}

	/**
	 * A null value ends the request after 35 seconds. A non-null value schedules the action.
	 */
	public void setValue(Object value) {
		this.value = value;
		if (value == null) {
			finishAfter(35L);
		} else {
			scheduleCheck();
		}
	}

	@NotNull
	public String getValueString(boolean space) {
		// With space true only the ends are trimmed, so " a b " becomes "a b". With false every
		// space is removed, giving "ab".
		return space ? value.toString().trim() : value.toString().replace(" ", "");
	}

	@NotNull
	public String getValueString() {
		return getValueString(false);
	}

	@NotNull
	public UUID getUuid() {
		// Parses the value's string form, so the value must be a UUID or a string in UUID format.
		return UUID.fromString(value.toString());
	}

	public void sendPrompt(Player player, String prompt) {
		// Without a prompt the key uses the type's label, e.g. UUID gives "chat-input.player".
		final String key = "chat-input." + (prompt == null ? getInputType().label : prompt);
		TitleMessage message = Messages.getMessages(player).getTitle(key);
		// Resends the title every 2 seconds starting at once. A missing message key throws inside
		// the task, with the key named in the error.
		task = LandsLogger.getScheduler().runTaskTimerAsynchronously(() -> Objects.requireNonNull(message, "message is null: " + key).send(player, null, null, 0, 60, 5),
				0, 2, TimeUnit.SECONDS);
	}

	private void scheduleCheck() {
		LandsLogger.getScheduler().runTask(() -> {
			if (!runAction()) {
				// A rejected or failed action finishes after 50 seconds; success finishes at once.
				finishAfter(50L);
			} else {
				finishAfter(0);
			}
		});
	}

	private boolean runAction() {
		try {
			return action.apply(this);
		} catch (Throwable e) {
			LandsLogger.logError("Failed to run chat action.", e);
			return false;
		}
	}

	public enum InputType {
		/**
		 * Several types share a label (UUID and PLAYER_DATA use "player", STRING and AREA use
		 * "name"), so they share prompt keys.
		 */
		UUID("player"), STRING("name"), PLAYER_DATA("player"), OTHER("other"), AREA("name");

		public final String label;

		InputType(String label) {
			this.label = label;
		}
	}
}
