package me.selsarel.lands.core.command.argument.registry;

import java.util.List;

import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.framework.command.base.ArgumentContext;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One argument of a command: the kind of value ({@link CommandArgument}), the name shown in the
 * usage and whether it must be typed. A subclass may offer its own completions
 * ({@link #getSuggestions}).
 *
 * @param <T> the type of the parsed value
 */
public class ArgumentRegistry<T> {

    /**
     * The word that confirms a command, e.g. "/lands delete mylands confirm".
     */
    public static final String CONFIRM_WORD = "confirm";

    /**
     * The optional "confirm" word at the end of a command that asks for confirmation.
     */
    public static final ArgumentRegistry<Boolean> CONFIRM = new ArgumentRegistry<Boolean>(CommandArgument.CONFIRM).setRequired(false);

    private final CommandArgument argument;
    private final String name;
    private boolean required = true;

    public ArgumentRegistry(@NotNull CommandArgument argument) {
        this(argument, argument.getName());
    }

    public ArgumentRegistry(@NotNull CommandArgument argument, @NotNull String name) {
        this.argument = argument;
        this.name = name;
    }

    public ArgumentRegistry<T> setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public boolean isRequired() {
        return required;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * "&lt;name&gt;" for a required argument, "[name]" for an optional one.
     */
    @NotNull
    public String getUsage() {
        return required ? "<" + name + ">" : "[" + name + "]";
    }

    /**
     * Completions of this argument alone; null leaves them to the kind of argument.
     */
    @Nullable
    protected List<String> getSuggestions(@NotNull ArgumentContext context, @Nullable Player player, String input) {
        return null;
    }

    @Nullable
    public List<String> complete(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index) {
        String input = index < args.length ? args[index] : "";
        List<String> suggestions = getSuggestions(context, player, input);
        return suggestions != null ? suggestions : argument.complete(context, player, args, index, input);
    }

    @SuppressWarnings("unchecked")
    public T parse(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index) throws InvalidInputException {
        return (T) argument.parse(context, player, args, index, args[index]);
    }

    public void sendInvalid(@NotNull CommandSender sender, int index, @NotNull String input) {
        argument.sendInvalid(sender, index, input, name);
    }
}
