package me.selsarel.lands.framework.result.types;

import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.player.AreaFilter;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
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
     * Sends the message, if there is one, to the sender in their language.
     */
    public void send(@Nullable CommandSender sender) {
        if (message != null && sender != null) {
            Messages.getMessages(sender).sendMessage(sender, message, placeholders, values);
        }
    }

    /**
     * Sends the message to the player, when they are online.
     */
    public void send(@Nullable AreaFilter player) {
        if (player != null) {
            Player online = player.getPlayer();

            if (online != null) {
                send(online);
            }
        }
    }

    /**
     * Sends the message to the viewer of the menu.
     */
    public void send(@Nullable FlagHolder<?, ?, ?, ?> menu) {
        if (menu != null) {
            send(menu.viewer);
        }
    }

    /**
     * On failure, sends the message to the sender; returns whether the action failed.
     */
    public boolean failed(@Nullable CommandSender sender) {
        if (isFailure()) {
            send(sender);
            return true;
        }

        return false;
    }

    public boolean failed(@Nullable AreaFilter player) {
        if (isFailure()) {
            send(player);
            return true;
        }

        return false;
    }

    public boolean failed(@Nullable FlagHolder<?, ?, ?, ?> menu) {
        if (isFailure()) {
            send(menu);
            return true;
        }

        return false;
    }

    /**
     * True, after sending the message to the player, when the value is the given one.
     */
    public boolean failsWith(@Nullable T failure, @Nullable AreaFilter player) {
        if (value == failure || (value != null && value.equals(failure))) {
            send(player);
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return "LandResult{" + type + (message == null ? "" : ", " + message) + (value == null ? "" : ", " + value) + "}";
    }
}
