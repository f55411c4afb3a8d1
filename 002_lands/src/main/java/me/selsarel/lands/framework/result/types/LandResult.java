package me.selsarel.lands.framework.result.types;

import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.player.AreaFilter;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The outcome of an action: success or failure, the message that tells the player about it (a key
 * of the language files with its placeholders, or none) and a value, e.g. the land created.
 *
 * @param <T> the type of the value
 */
public class LandResult<T> {

    private final ResultType type;
    @Nullable
    private final String message;
    @Nullable
    private final String[] placeholders;
    @Nullable
    private final String[] values;
    @Nullable
    private final T value;

    public LandResult(@NotNull ResultType type, @Nullable String message, @Nullable String[] placeholders, @Nullable String[] values, @Nullable T value) {
        this.type = type;
        this.message = message;
        this.placeholders = placeholders;
        this.values = values;
        this.value = value;
    }

    public LandResult(@NotNull ResultType type, @Nullable String message, @Nullable String[] placeholders, @Nullable String[] values) {
        this(type, message, placeholders, values, null);
    }

    /**
     * A success without a message.
     */
    public LandResult(@Nullable T value) {
        this(ResultType.SUCCESS, null, null, null, value);
    }

    /**
     * The outcome and message of another result, with another value.
     */
    public LandResult(@NotNull LandResult<?> other, @Nullable T value) {
        this(other.type, other.message, other.placeholders, other.values, value);
    }

    @NotNull
    public ResultType getType() {
        return type;
    }

    public boolean isSuccess() {
        return type == ResultType.SUCCESS;
    }

    public boolean isFailure() {
        return type == ResultType.FAILURE;
    }

    @Nullable
    public T getValue() {
        return value;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @Nullable
    public String[] getPlaceholders() {
        return placeholders;
    }

    @Nullable
    public String[] getValues() {
        return values;
    }

    // ---- telling the player ------------------------------------------------------------------

    /**
     * Sends the message, if there is one, to the target in their language. The target is a
     * command sender, a player of the plug-in (when online; the console's player: the console) or a
     * menu (its viewer); null sends nothing.
     */
    public void send(@Nullable Object target) {
        CommandSender sender = toSender(target);

        if (message != null && sender != null) {
            Messages.getMessages(sender).sendMessage(sender, message, placeholders, values);
        }
    }

    @Nullable
    private static CommandSender toSender(@Nullable Object target) {
        if (target instanceof CommandSender sender) {
            return sender;
        } else if (target instanceof AreaFilter player) {
            return player.getMessageReceiver();
        } else if (target instanceof FlagHolder<?, ?, ?, ?> menu) {
            return menu.viewer.getPlayer();
        } else if (target instanceof LandPlayer player) {
            return player.getPlayer();
        }

        return null;
    }

    /**
     * Sends the message, if there is one, to the target; returns whether the action succeeded.
     */
    public boolean handle(@Nullable Object target) {
        send(target);
        return isSuccess();
    }

    /**
     * On failure, sends the message to the target (see {@link #send(Object)}); returns whether the
     * action failed.
     */
    public boolean failed(@Nullable Object target) {
        if (isFailure()) {
            send(target);
            return true;
        }

        return false;
    }

    /**
     * True, after sending the message to the target, when the value is the given one.
     */
    public boolean failsWith(@Nullable T failure, @Nullable Object target) {
        if (value == failure || (value != null && value.equals(failure))) {
            send(target);
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return "LandResult{" + type + (message == null ? "" : ", " + message) + (value == null ? "" : ", " + value) + "}";
    }
}
