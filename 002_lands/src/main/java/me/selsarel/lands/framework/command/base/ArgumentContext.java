package me.selsarel.lands.framework.command.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.CommandNode;
import me.selsarel.lands.framework.command.recipient.CommandRecipient;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A sub-command: a key, the arguments it reads, its own sub-commands, and what it does
 * ({@link #execute}). The arguments come after the key and before the key of a sub-command, so
 * "/lands admin player &lt;player&gt; give" passes "give" on to the sub-command of "player", which
 * reads the parent's argument by name ({@link #getArgument(CommandSender, String)}).
 */
public abstract class ArgumentContext {

    private final String key;
    @Nullable
    private final String permission;
    private boolean playerOnly;
    private boolean visible = true;
    private boolean inheritPermission;
    private boolean selfExecutable;

    @Nullable
    private CommandNode root;
    @Nullable
    private ArgumentContext parent;
    private boolean subcommandsRegistered;

    private final List<ArgumentRegistry<?>> arguments = new ArrayList<>();
    private final Map<String, ArgumentContext> subcommands = new LinkedHashMap<>();
    // The arguments typed for this command while it (or one of its sub-commands) runs, by sender.
    private final Map<CommandSender, String[]> inputs = new WeakHashMap<>();

    /**
     * @param allowConsole false for commands that only players can run
     */
    public ArgumentContext(@NotNull String key, boolean allowConsole) {
        this(key, null, allowConsole);
    }

    /**
     * @param permission the permission to run this command; null for the one derived from the key
     */
    public ArgumentContext(@NotNull String key, @Nullable String permission, boolean allowConsole) {
        this.key = key;
        this.permission = permission;
        this.playerOnly = !allowConsole;
    }

    /**
     * Runs the command. False means it did not do what was asked; for a command whose
     * sub-commands do the work (and that is not self-executable) the help is sent then.
     */
    public abstract boolean execute(@NotNull CommandSender sender, @NotNull String[] args);

    /**
     * Registers this command's sub-commands; called once, when the command is added to its parent.
     */
    protected void registerSubCommands() {
    }

    // ---- set-up ------------------------------------------------------------------------------

    public ArgumentContext addArguments(@NotNull ArgumentRegistry<?>... arguments) {
        this.arguments.addAll(Arrays.asList(arguments));
        return this;
    }

    public ArgumentContext addSubCommands(@NotNull ArgumentContext... commands) {
        for (ArgumentContext command : commands) {
            command.attach(null, this);
            subcommands.put(command.getKey().toLowerCase(Locale.ROOT), command);
        }

        return this;
    }

    /**
     * Links this command to its root (for a direct sub-command) or its parent, and registers its
     * sub-commands the first time.
     */
    public void attach(@Nullable CommandNode root, @Nullable ArgumentContext parent) {
        this.root = root;
        this.parent = parent;

        if (!subcommandsRegistered) {
            subcommandsRegistered = true;
            registerSubCommands();
        }
    }

    public ArgumentContext setPlayerOnly(boolean playerOnly) {
        this.playerOnly = playerOnly;
        return this;
    }

    /**
     * Hidden commands still run, but are left out of the help and the completions.
     */
    public ArgumentContext setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * With true, this command needs the permission of its parent instead of one of its own.
     */
    public ArgumentContext setInheritPermission(boolean inheritPermission) {
        this.inheritPermission = inheritPermission;
        return this;
    }

    /**
     * With true, a command that has sub-commands does its own work when no sub-command is named,
     * and a false result is a failure rather than a request for the help.
     */
    public ArgumentContext setSelfExecutable(boolean selfExecutable) {
        this.selfExecutable = selfExecutable;
        return this;
    }

    // ---- names -------------------------------------------------------------------------------

    @NotNull
    public String getKey() {
        return key;
    }

    public boolean isVisible() {
        return visible;
    }

    @Nullable
    public ArgumentContext getParent() {
        return parent;
    }

    @Nullable
    public CommandNode getRoot() {
        return parent != null ? parent.getRoot() : root;
    }

    @Nullable
    public ArgumentContext getSubCommand(@NotNull String key) {
        return subcommands.get(key.toLowerCase(Locale.ROOT));
    }

    /**
     * The permission to run this command: the given one, else the parent's (when inherited) or the
     * parent's plus "." + key, and for a direct sub-command of a root: prefix + ".command." + key.
     */
    @Nullable
    public String getPermission() {
        if (permission != null) {
            return permission;
        }

        if (parent != null) {
            String parentPermission = parent.getPermission();

            if (inheritPermission || parentPermission == null) {
                return parentPermission;
            }

            return parentPermission + "." + key;
        }

        CommandNode node = getRoot();
        return node == null ? null : node.getPermissionPrefix() + ".command." + key;
    }

    /**
     * The start of this command's message keys: the root's message prefix, then the keys of the
     * path, each followed by a dot, e.g. "nations.accept." or "unclaim.all.".
     */
    @NotNull
    public String getMessagePrefix() {
        if (parent != null) {
            return parent.getMessagePrefix() + key + ".";
        }

        CommandNode node = getRoot();
        String prefix = node == null ? "" : node.getMessagePrefix();
        return (prefix.isEmpty() ? "" : prefix + ".") + key + ".";
    }

    /**
     * The command as typed to reach this sub-command, without the slash: the root's label, the
     * keys of the path and, where the sender typed them, the arguments of the parent commands.
     */
    @NotNull
    public String getCommandString(@Nullable CommandSender sender) {
        StringBuilder builder = new StringBuilder();

        if (parent != null) {
            builder.append(parent.getCommandString(sender));
            String[] typed = sender == null ? null : parent.inputs.get(sender);

            for (int i = 0; i < parent.arguments.size(); i++) {
                builder.append(' ').append(typed != null && i < typed.length ? typed[i] : parent.arguments.get(i).getUsage());
            }
        } else {
            CommandNode node = getRoot();
            builder.append(node == null ? "" : node.getLabel());
        }

        return builder.append(' ').append(key).toString().trim();
    }

    /**
     * The key and the arguments of this command, e.g. "trust &lt;player&gt; [area]".
     */
    @NotNull
    public String getUsage(@Nullable CommandSender sender) {
        StringBuilder builder = new StringBuilder(key);

        for (ArgumentRegistry<?> argument : arguments) {
            builder.append(' ').append(argument.getUsage());
        }

        if (!subcommands.isEmpty()) {
            List<String> keys = new ArrayList<>();

            for (ArgumentContext subcommand : subcommands.values()) {
                if (subcommand.isVisible() && (sender == null || subcommand.canUse(sender, false))) {
                    keys.add(subcommand.getKey());
                }
            }

            if (!keys.isEmpty()) {
                builder.append(' ').append(selfExecutable ? "[" : "<").append(String.join("|", keys)).append(selfExecutable ? "]" : ">");
            }
        }

        return builder.toString();
    }

    @NotNull
    protected CommandRecipient getRecipient() {
        CommandNode node = getRoot();
        return node == null ? new CommandRecipient() : node.getRecipient();
    }

    // ---- running -----------------------------------------------------------------------------

    /**
     * Whether the sender may run this command; with message, the sender is told why not.
     */
    public boolean canUse(@NotNull CommandSender sender, boolean message) {
        String permission = getPermission();

        if (permission != null && !sender.hasPermission(permission)) {
            if (message) {
                getRecipient().sendNoPermission(sender, permission);
            }

            return false;
        }

        if (playerOnly && !(sender instanceof Player)) {
            if (message) {
                getRecipient().sendPlayerOnly(sender);
            }

            return false;
        }

        return true;
    }

    /**
     * Runs what the sender typed after this command's key: a sub-command named after this
     * command's arguments, or else this command itself.
     */
    public boolean handle(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!canUse(sender, true)) {
            return false;
        }

        int own = arguments.size();
        inputs.put(sender, args);

        try {
            if (!subcommands.isEmpty() && args.length > own) {
                ArgumentContext subcommand = getSubCommand(args[own]);

                if (subcommand != null) {
                    return subcommand.handle(sender, Arrays.copyOfRange(args, own + 1, args.length));
                }
            }

            if (args.length < getRequiredCount()) {
                if (subcommands.isEmpty() || selfExecutable) {
                    sendUsage(sender);
                } else {
                    sendHelp(sender);
                }

                return false;
            }

            boolean done = execute(sender, args);

            if (!done && !subcommands.isEmpty() && !selfExecutable) {
                sendHelp(sender);
            }

            return done;
        } finally {
            inputs.remove(sender);
        }
    }

    /**
     * The number of leading arguments that must be typed: up to the last required one.
     */
    private int getRequiredCount() {
        for (int i = arguments.size() - 1; i >= 0; i--) {
            if (arguments.get(i).isRequired()) {
                return i + 1;
            }
        }

        return 0;
    }

    /**
     * Completes the last of the arguments typed after this command's key.
     */
    @NotNull
    public List<String> tabComplete(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!canUse(sender, false) || args.length == 0) {
            return new ArrayList<>();
        }

        int own = arguments.size();

        if (!subcommands.isEmpty() && args.length > own) {
            if (args.length == own + 1) {
                List<String> keys = new ArrayList<>();

                for (ArgumentContext subcommand : subcommands.values()) {
                    if (subcommand.isVisible() && subcommand.canUse(sender, false)) {
                        keys.add(subcommand.getKey());
                    }
                }

                return filter(args[own], keys);
            }

            ArgumentContext subcommand = getSubCommand(args[own]);

            if (subcommand == null) {
                return new ArrayList<>();
            }

            inputs.put(sender, args);

            try {
                return subcommand.tabComplete(sender, Arrays.copyOfRange(args, own + 1, args.length));
            } finally {
                inputs.remove(sender);
            }
        }

        int index = args.length - 1;

        if (index >= own) {
            return new ArrayList<>();
        }

        List<String> suggestions = arguments.get(index).complete(this, sender instanceof Player ? (Player) sender : null, args, index);
        return suggestions == null ? new ArrayList<>() : suggestions;
    }

    // ---- arguments ---------------------------------------------------------------------------

    /**
     * Parses the argument at the index. A missing optional argument gives null; a missing
     * required one sends the usage, and an invalid one the argument's message, and both throw
     * {@link InvalidInputException}.
     */
    @SuppressWarnings("unchecked")
    public <T> T parseArgument(@NotNull CommandSender sender, @NotNull String[] args, int index) throws InvalidInputException {
        if (index < 0 || index >= arguments.size()) {
            throw new IllegalArgumentException("The command " + key + " has no argument at index " + index);
        }

        ArgumentRegistry<?> argument = arguments.get(index);

        if (index >= args.length || args[index].isEmpty()) {
            if (!argument.isRequired()) {
                return null;
            }

            sendUsage(sender);
            throw new InvalidInputException();
        }

        try {
            return (T) argument.parse(this, sender instanceof Player ? (Player) sender : null, args, index);
        } catch (InvalidInputException e) {
            throw e;
        } catch (RuntimeException e) {
            // Unknown names (null lookups) and malformed numbers end up here.
            argument.sendInvalid(sender, index, args[index]);
            throw new InvalidInputException();
        }
    }

    /**
     * Same as {@link #parseArgument(CommandSender, String[], int)}.
     */
    public <T> T getArgument(@NotNull CommandSender sender, @NotNull String[] args, int index) throws InvalidInputException {
        return parseArgument(sender, args, index);
    }

    /**
     * Parses the argument with the given name that was typed for this command or one of the
     * commands it was reached through, e.g. the "player" of "admin player &lt;player&gt; give".
     */
    public <T> T getArgument(@NotNull CommandSender sender, @NotNull String name) throws InvalidInputException {
        for (ArgumentContext command = this; command != null; command = command.parent) {
            for (int i = 0; i < command.arguments.size(); i++) {
                if (command.arguments.get(i).getName().equalsIgnoreCase(name)) {
                    String[] typed = command.inputs.get(sender);
                    return command.parseArgument(sender, typed == null ? new String[0] : typed, i);
                }
            }
        }

        throw new IllegalArgumentException("The command " + key + " has no argument named " + name);
    }

    // ---- messages ----------------------------------------------------------------------------

    /**
     * Sends the usage of this command, e.g. "/lands trust &lt;player&gt; [area]".
     */
    public void sendUsage(@NotNull CommandSender sender) {
        String usage = getUsage(sender);
        String path = getCommandString(sender);
        // getCommandString ends with the key, which the usage repeats.
        getRecipient().sendUsage(sender, "/" + path.substring(0, path.length() - key.length()) + usage);
    }

    /**
     * Sends one line for each sub-command the sender may use.
     */
    public void sendHelp(@NotNull CommandSender sender) {
        List<String> lines = new ArrayList<>();
        StringBuilder path = new StringBuilder("/").append(getCommandString(sender));
        String[] typed = inputs.get(sender);

        // The sub-commands come after this command's own arguments.
        for (int i = 0; i < arguments.size(); i++) {
            path.append(' ').append(typed != null && i < typed.length ? typed[i] : arguments.get(i).getUsage());
        }

        for (ArgumentContext subcommand : subcommands.values()) {
            if (subcommand.isVisible() && subcommand.canUse(sender, false)) {
                lines.add(path + " " + subcommand.getUsage(sender));
            }
        }

        if (lines.isEmpty()) {
            sendUsage(sender);
        } else {
            getRecipient().sendHelp(sender, path.toString(), lines);
        }
    }

    /**
     * Sends the message of this command with the given key, e.g. "success" for
     * "nations.accept.success".
     */
    public void sendCommandMessage(@NotNull LandPlayerBase player, @NotNull String key, @Nullable String[] placeholders, @Nullable String[] values) {
        player.sendMessage(getMessagePrefix() + key, placeholders, values);
    }

    /**
     * True when the sender is a player; otherwise the sender is told that only players can do this.
     */
    public boolean ensurePlayer(@NotNull CommandSender sender) {
        if (sender instanceof Player) {
            return true;
        }

        getRecipient().sendPlayerOnly(sender);
        return false;
    }

    // ---- confirmation ------------------------------------------------------------------------

    /**
     * True when the last argument is "confirm". Otherwise the sender gets the message with the key
     * and the placeholders, "{cmd}" being the command to type to confirm, and false is returned.
     */
    public boolean confirm(@NotNull CommandSender sender, @NotNull String[] args, @NotNull String key, @Nullable String[] placeholders, @Nullable String[] values) {
        if (args.length > 0 && args[args.length - 1].equalsIgnoreCase(ArgumentRegistry.CONFIRM_WORD)) {
            return true;
        }

        String command = getCommandString(sender) + (args.length == 0 ? "" : " " + String.join(" ", args)) + " " + ArgumentRegistry.CONFIRM_WORD;
        List<String> keys = new ArrayList<>(placeholders == null ? Collections.emptyList() : Arrays.asList(placeholders));
        List<String> replacements = new ArrayList<>(values == null ? Collections.emptyList() : Arrays.asList(values));

        if (!keys.contains("{cmd}")) {
            keys.add("{cmd}");
            replacements.add(command);
        }

        getRecipient().sendMessage(sender, key, keys.toArray(new String[0]), replacements.toArray(new String[0]));
        return false;
    }

    /**
     * {@link #confirm(CommandSender, String[], String, String[], String[])} with this command's
     * message key "confirm", e.g. "merge.confirm".
     */
    public boolean confirm(@NotNull CommandSender sender, @NotNull String[] args, @Nullable String[] placeholders, @Nullable String[] values) {
        return confirm(sender, args, getMessagePrefix() + ArgumentRegistry.CONFIRM_WORD, placeholders, values);
    }

    public boolean confirm(@NotNull CommandSender sender, @NotNull String[] args) {
        return confirm(sender, args, null, null);
    }

    // ---- completion helpers ------------------------------------------------------------------

    /**
     * The values that start with the input, ignoring case, in their order.
     */
    @NotNull
    public static List<String> filter(@Nullable String input, @Nullable Collection<String> values) {
        List<String> result = new ArrayList<>();

        if (values == null) {
            return result;
        }

        String start = input == null ? "" : input.toLowerCase(Locale.ROOT);

        for (String value : values) {
            if (value != null && value.toLowerCase(Locale.ROOT).startsWith(start)) {
                result.add(value);
            }
        }

        return result;
    }

    @NotNull
    public static List<String> filter(@Nullable String input, @Nullable String[] values) {
        return filter(input, values == null ? null : Arrays.asList(values));
    }

    /**
     * Same as {@link #filter(String, Collection)}.
     */
    @NotNull
    public static List<String> complete(@Nullable String input, @Nullable Collection<String> values) {
        return filter(input, values);
    }

    @NotNull
    public static List<String> complete(@Nullable String input, @Nullable String[] values) {
        return filter(input, values);
    }

    /**
     * The names of the online players that the player can see (all of them for the console)
     * which start with the input.
     */
    @NotNull
    public static List<String> complete(@Nullable String input, @Nullable Player player) {
        List<String> names = new ArrayList<>();

        for (Player online : Bukkit.getOnlinePlayers()) {
            if (player == null || player.canSee(online)) {
                names.add(online.getName());
            }
        }

        return filter(input, names);
    }
}
