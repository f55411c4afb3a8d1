package me.selsarel.lands.framework.command.base.argument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.base.ArgumentContext;
import me.selsarel.lands.framework.input.PlayerArgument;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of command argument: how the typed text is parsed and completed, and which message an
 * invalid input gets. Parsing fails by throwing, e.g. a NullPointerException for an unknown name;
 * the command then sends {@link #sendInvalid}.
 */
public abstract class CommandArgument {

    /**
     * One word, as typed.
     */
    public static final CommandArgument STRING = new CommandArgument("text") {
        @Override
        public Object parse(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return input;
        }
    };

    /**
     * The rest of the command from this argument on, joined with spaces.
     */
    public static final CommandArgument TEXT = new CommandArgument("text") {
        @Override
        public Object parse(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return String.join(" ", Arrays.copyOfRange(args, index, args.length));
        }
    };

    public static final CommandArgument INTEGER = new CommandArgument("number") {
        @Override
        public Object parse(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return Integer.parseInt(input);
        }
    };

    public static final CommandArgument LONG = new CommandArgument("number") {
        @Override
        public Object parse(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return Long.parseLong(input);
        }
    };

    public static final CommandArgument DOUBLE = new CommandArgument("number") {
        @Override
        public Object parse(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return Double.parseDouble(input);
        }
    };

    /**
     * "true" or "false", ignoring case.
     */
    public static final CommandArgument BOOLEAN = new CommandArgument("boolean") {
        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return ArgumentContext.filter(input, new String[]{"true", "false"});
        }

        @Override
        public Object parse(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            if (input.equalsIgnoreCase("true")) {
                return true;
            } else if (input.equalsIgnoreCase("false")) {
                return false;
            }

            throw new IllegalArgumentException("Not a boolean: " + input);
        }
    };

    /**
     * A player who has played on the server, online or not, by name: a {@link PlayerArgument}.
     */
    public static final CommandArgument PLAYER = new CommandArgument("player", "general.input.player") {
        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return ArgumentContext.complete(input, player);
        }

        @Override
        public Object parse(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            Player online = Bukkit.getPlayerExact(input);

            if (online != null) {
                return new PlayerArgument(online.getUniqueId(), online.getName());
            }

            UUID uuid = Objects.requireNonNull(LandsLogger.getInstance().getNameCache().getUUID(input, false));
            String name = LandsLogger.getInstance().getNameCache().getName(uuid);
            return new PlayerArgument(uuid, name == null ? input : name);
        }
    };

    /**
     * A player who is online now, by name: the {@link Player}.
     */
    public static final CommandArgument ONLINE_PLAYER = new CommandArgument("player", "general.input.player") {
        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return ArgumentContext.complete(input, player);
        }

        @Override
        public Object parse(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return Objects.requireNonNull(Bukkit.getPlayerExact(input));
        }
    };

    /**
     * A loaded world of the server, by name: the {@link World}.
     */
    public static final CommandArgument WORLD = new CommandArgument("world") {
        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            List<String> names = new ArrayList<>();

            for (World world : Bukkit.getWorlds()) {
                names.add(world.getName());
            }

            return ArgumentContext.filter(input, names);
        }

        @Override
        public Object parse(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return Objects.requireNonNull(Bukkit.getWorld(input));
        }
    };

    /**
     * The name of an area, as typed; whether it exists is for the command to check.
     */
    public static final CommandArgument AREA = new CommandArgument("area") {
        @Override
        public Object parse(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return input;
        }
    };

    /**
     * The word "confirm": true when it was typed.
     */
    public static final CommandArgument CONFIRM = new CommandArgument(ArgumentRegistry.CONFIRM_WORD) {
        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return ArgumentContext.filter(input, new String[]{ArgumentRegistry.CONFIRM_WORD});
        }

        @Override
        public Object parse(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return input.equalsIgnoreCase(ArgumentRegistry.CONFIRM_WORD);
        }
    };

    private final String name;
    @Nullable
    private final String messageKey;

    public CommandArgument(@NotNull String name) {
        this(name, null);
    }

    /**
     * @param messageKey the message sent for an invalid input, with "{input}"; null for the usage
     */
    public CommandArgument(@NotNull String name, @Nullable String messageKey) {
        this.name = name;
        this.messageKey = messageKey;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * The completions for the input at the index; null for none.
     */
    @Nullable
    public List<String> complete(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
        return null;
    }

    /**
     * The value of the input at the index. Throws when the input is not valid.
     */
    public abstract Object parse(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) throws InvalidInputException;

    /**
     * Tells the sender that the input is not valid: this argument's message, or else which
     * argument was wrong.
     *
     * @param value the name of the argument in the command
     */
    public void sendInvalid(@NotNull CommandSender sender, int index, String input, String value) {
        if (messageKey != null) {
            Lands.getPlugin().getDatabase().getSenderPlayer(sender).sendMessage(messageKey, new String[]{"{input}"}, new String[]{input});
        } else {
            sender.sendMessage(ChatColor.RED + "Invalid " + value + ": " + input);
        }
    }
}
