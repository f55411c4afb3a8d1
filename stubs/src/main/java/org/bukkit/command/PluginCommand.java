// Stand-in for the Bukkit server API (org.bukkit.command.PluginCommand): a command that a plug-in's plugin.yml declares.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(@NotNull String name, @NotNull Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    /**
     * Runs the executor (the plug-in itself when none is set and it is one). A disabled plug-in runs nothing;
     * a sender without the command's permission gets the permission message.
     */
    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin " + owningPlugin.getName() + " - plugin is disabled.");
        }
        if (!testPermissionSilent(sender)) {
            String message = getPermissionMessage();
            // Sent as one unchanged message even when empty; Bukkit sends nothing for an empty
            // message, and otherwise replaces <permission> and sends each line on its own.
            sender.sendMessage(message != null ? message : "I'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        boolean success;
        try {
            success = getExecutor().onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin " + owningPlugin.getName(), ex);
        }
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    @Override
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) {
        // Only the first completer found is asked; Bukkit also asks the executor when a set
        // completer gives null, and wraps a thrown exception in CommandException.
        TabCompleter tab = completer;
        if (tab == null && executor instanceof TabCompleter) {
            tab = (TabCompleter) executor;
        }
        if (tab == null && owningPlugin instanceof TabCompleter) {
            tab = (TabCompleter) owningPlugin;
        }
        List<String> completions = tab == null ? null : tab.onTabComplete(sender, this, alias, args);
        return completions == null ? super.tabComplete(sender, alias, args) : completions;
    }

    public void setExecutor(@Nullable CommandExecutor executor) {
        this.executor = executor;
    }

    /** The executor, or the plug-in when none is set. */
    public @NotNull CommandExecutor getExecutor() {
        if (executor != null) {
            return executor;
        }
        if (owningPlugin instanceof CommandExecutor) {
            return (CommandExecutor) owningPlugin;
        }
        throw new IllegalStateException("Command " + getName() + " of " + owningPlugin.getName() + " has no executor");
    }

    public void setTabCompleter(@Nullable TabCompleter completer) {
        this.completer = completer;
    }

    public @Nullable TabCompleter getTabCompleter() {
        return completer;
    }

    public @NotNull Plugin getPlugin() {
        return owningPlugin;
    }
}
