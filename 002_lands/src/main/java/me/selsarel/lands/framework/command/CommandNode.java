package me.selsarel.lands.framework.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.selsarel.lands.framework.command.base.ArgumentContext;
import me.selsarel.lands.framework.command.recipient.CommandRecipient;
import me.selsarel.lands.framework.gui.action.ActionBase;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A root command ("lands", "nations", "wars"): holds the sub-commands and the menu actions, is bound
 * to the server's command of the same name from plugin.yml and dispatches what is typed to the
 * sub-command named by the first argument.
 * <p>
 * The main constructor registers the sub-commands ({@link #registerCommands()}) and binds the
 * command; a root created for an alias ({@link #createNamed(String)}) shares the sub-command map
 * and the recipient of the root it was made from, so every name dispatches to the same handlers.
 */
public abstract class CommandNode implements CommandExecutor, TabCompleter {

    private final JavaPlugin plugin;
    private final String name;
    private final String label;
    private final String permissionPrefix;
    private final String messagePrefix;
    private boolean playerOnly;
    private final Map<String, ArgumentContext> subcommands;
    private final CommandRecipient recipient;
    private final Map<String, ActionBase> actions = new LinkedHashMap<>();
    private final List<String> aliases = new ArrayList<>();

    /**
     * @param name             the display name used in the help output, e.g. "Nations"
     * @param label            the command name in plugin.yml, e.g. "nations"
     * @param permissionPrefix the start of the sub-command permissions: prefix + ".command." + key
     * @param messagePrefix    the start of the sub-command message keys ("" for none)
     * @param playerOnly       whether only players may use this command at all
     */
    public CommandNode(@NotNull JavaPlugin plugin, @NotNull String name, @NotNull String label, @NotNull String permissionPrefix,
                       @NotNull String messagePrefix, boolean playerOnly) {
        this.plugin = plugin;
        this.name = name;
        this.label = label.toLowerCase(Locale.ROOT);
        this.permissionPrefix = permissionPrefix;
        this.messagePrefix = messagePrefix;
        this.playerOnly = playerOnly;
        this.subcommands = new LinkedHashMap<>();
        this.recipient = new CommandRecipient();

        registerCommands();
        bind();
    }

    /**
     * A root for another name that shares the sub-commands and recipient of an existing root.
     * Nothing is registered again.
     */
    public CommandNode(@NotNull JavaPlugin plugin, @NotNull String name, @NotNull String label, @NotNull String permissionPrefix,
                       @NotNull String messagePrefix, @NotNull Map<String, ArgumentContext> subcommands, @NotNull CommandRecipient recipient) {
        this.plugin = plugin;
        this.name = name;
        this.label = label.toLowerCase(Locale.ROOT);
        this.permissionPrefix = permissionPrefix;
        this.messagePrefix = messagePrefix;
        this.playerOnly = false;
        this.subcommands = subcommands;
        this.recipient = recipient;

        bind();
    }

    /**
     * Adds the sub-commands and menu actions; called once by the main constructor.
     */
    public abstract void registerCommands();

    /**
     * Creates a root for the given name that shares this root's sub-commands.
     */
    public abstract CommandNode createNamed(String key);

    // ---- registration ------------------------------------------------------------------------

    public void addSubcommands(@NotNull ArgumentContext... commands) {
        for (ArgumentContext command : commands) {
            command.attach(this, null);
            subcommands.put(command.getKey().toLowerCase(Locale.ROOT), command);
        }
    }

    public void addActions(@NotNull ActionBase... actions) {
        for (ActionBase action : actions) {
            this.actions.put(action.getName().toLowerCase(Locale.ROOT), action);
            // The key of the menu names the action too, unless another action already has it.
            this.actions.putIfAbsent(action.getMenuKey().toLowerCase(Locale.ROOT), action);
        }
    }

    /**
     * Removes a sub-command, for this root and every root that shares its sub-commands.
     */
    public void disableSubcommand(@NotNull String key) {
        subcommands.remove(key.toLowerCase(Locale.ROOT));
    }

    @Nullable
    public ArgumentContext getSubCommand(@NotNull String key) {
        return subcommands.get(key.toLowerCase(Locale.ROOT));
    }

    @NotNull
    public Map<String, ArgumentContext> getSubcommands() {
        return subcommands;
    }

    @Nullable
    public ActionBase getAction(@NotNull String name) {
        return actions.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * The names of the actions, including the menu keys that name them.
     */
    @NotNull
    public Collection<String> getActionNames() {
        return Collections.unmodifiableCollection(actions.keySet());
    }

    @NotNull
    public CommandRecipient getRecipient() {
        return recipient;
    }

    // ---- names -------------------------------------------------------------------------------

    @NotNull
    public JavaPlugin getPlugin() {
        return plugin;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getLabel() {
        return label;
    }

    @NotNull
    public String getPermissionPrefix() {
        return permissionPrefix;
    }

    @NotNull
    public String getMessagePrefix() {
        return messagePrefix;
    }

    /**
     * The names registered for this root besides its own label.
     */
    @NotNull
    public List<String> getAliases() {
        return Collections.unmodifiableList(aliases);
    }

    /**
     * Creates a root for each name (see {@link #createNamed(String)}) and remembers it as an alias.
     * Names already taken by this root are skipped.
     */
    public void registerAliases(@NotNull Collection<String> names) {
        for (String alias : names) {
            String normalized = alias.toLowerCase(Locale.ROOT).trim();

            // Names that plugin.yml already gives this plug-in are served by that command.
            if (normalized.isEmpty() || normalized.equals(label) || aliases.contains(normalized) || plugin.getCommand(normalized) != null) {
                continue;
            }

            createNamed(normalized).playerOnly = playerOnly;
            aliases.add(normalized);
        }
    }

    // ---- server binding ----------------------------------------------------------------------

    /**
     * Binds this root to the server's command of its label: the command of plugin.yml, or, for a
     * name that plugin.yml does not declare, a command added to the server's command map.
     */
    private void bind() {
        PluginCommand command = plugin.getCommand(label);

        if (command != null) {
            command.setExecutor(this);
            command.setTabCompleter(this);
            return;
        }

        CommandNode root = this;
        Command dynamic = new Command(label, name + " command", "/" + label, new ArrayList<>()) {
            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
                return root.onCommand(sender, this, commandLabel, args);
            }

            @Override
            public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) {
                List<String> completions = root.onTabComplete(sender, this, alias, args);
                return completions == null ? new ArrayList<>() : completions;
            }
        };

        if (!plugin.getServer().getCommandMap().register(plugin.getName().toLowerCase(Locale.ROOT), dynamic)) {
            plugin.getLogger().warning("Could not register the command /" + label + ": the name is taken.");
        }
    }

    // ---- dispatch ----------------------------------------------------------------------------

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (playerOnly && !(sender instanceof Player)) {
            recipient.sendPlayerOnly(sender);
            return true;
        }

        // Without arguments the menu opens for players; everyone else gets the help.
        if (args.length == 0) {
            ArgumentContext menu = getSubCommand("menu");

            if (menu != null && sender instanceof Player) {
                menu.handle(sender, args);
            } else {
                sendHelp(sender, label);
            }

            return true;
        }

        ArgumentContext subcommand = getSubCommand(args[0]);

        if (subcommand == null) {
            if (args[0].equalsIgnoreCase("help")) {
                sendHelp(sender, label);
            } else {
                recipient.sendUnknown(sender, label, args[0]);
                sendHelp(sender, label);
            }

            return true;
        }

        subcommand.handle(sender, Arrays.copyOfRange(args, 1, args.length));
        // The sub-commands send their own usage, so the server never needs to.
        return true;
    }

    /**
     * Runs a sub-command for the sender as if it had been typed: /label key args...
     */
    public boolean dispatch(@NotNull CommandSender sender, @NotNull String key, @NotNull String[] args) {
        ArgumentContext subcommand = getSubCommand(key);

        if (subcommand == null) {
            return false;
        }

        return subcommand.handle(sender, args);
    }

    /**
     * Sends one line for each sub-command the sender may use.
     */
    public void sendHelp(@NotNull CommandSender sender, @NotNull String typedLabel) {
        List<String> lines = new ArrayList<>();

        for (ArgumentContext subcommand : subcommands.values()) {
            if (subcommand.isVisible() && subcommand.canUse(sender, false)) {
                lines.add("/" + typedLabel + " " + subcommand.getUsage(sender));
            }
        }

        recipient.sendHelp(sender, name, lines);
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (args.length == 0) {
            return new ArrayList<>();
        }

        if (args.length == 1) {
            List<String> keys = new ArrayList<>();

            for (Map.Entry<String, ArgumentContext> entry : subcommands.entrySet()) {
                if (entry.getValue().isVisible() && entry.getValue().canUse(sender, false)) {
                    keys.add(entry.getKey());
                }
            }

            return ArgumentContext.filter(args[0], keys);
        }

        ArgumentContext subcommand = getSubCommand(args[0]);

        if (subcommand == null) {
            return new ArrayList<>();
        }

        return subcommand.tabComplete(sender, Arrays.copyOfRange(args, 1, args.length));
    }
}
