// Stand-in server (for the Bukkit server API): the server's commands by label (name, alias, "prefix:name").
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StandInCommandMap implements CommandMap {
    private static final Pattern SPACE = Pattern.compile(" ");

    private final StandInServer server;
    private final Map<String, Command> commands = new ConcurrentHashMap<>();

    StandInCommandMap(@NotNull StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean register(@NotNull String fallbackPrefix, @NotNull Command command) {
        // Unlike the Bukkit server, never calls command.register(this), so isRegistered stays
        // false on commands added here.
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim() + ":";
        String name = command.getName().toLowerCase(Locale.ROOT).trim();
        commands.putIfAbsent(prefix + name, command);
        boolean registered = commands.putIfAbsent(name, command) == null || commands.get(name) == command;
        for (String alias : command.getAliases()) {
            String label = alias.toLowerCase(Locale.ROOT).trim();
            commands.putIfAbsent(label, command);
            commands.putIfAbsent(prefix + label, command);
        }
        if (!registered) {
            command.setLabel(prefix + name);
        }
        return registered;
    }

    /**
     * Registers the commands of one plug-in: first every name, then the aliases, so that an alias never
     * takes the name of another of its commands.
     */
    void registerAll(@NotNull String fallbackPrefix, @NotNull List<? extends Command> all) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim() + ":";
        for (Command command : all) {
            String name = command.getName().toLowerCase(Locale.ROOT);
            commands.putIfAbsent(name, command);
            commands.putIfAbsent(prefix + name, command);
        }
        for (Command command : all) {
            register(fallbackPrefix, command);
        }
    }

    @Override
    public @Nullable Command getCommand(@NotNull String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** A command error is logged and the sender told of it. */
    @Override
    public boolean dispatch(@NotNull CommandSender sender, @NotNull String commandLine) {
        String[] parts = SPACE.split(commandLine, -1);
        if (parts.length == 0 || parts[0].isEmpty()) {
            return false;
        }
        Command command = getCommand(parts[0]);
        if (command == null) {
            return false;
        }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        // Logs the error, tells the sender and returns true here, where the Bukkit command map
        // wraps the error in a CommandException and throws it to the caller.
        try {
            command.execute(sender, parts[0], args);
        } catch (CommandException e) {
            server.getLogger().log(Level.SEVERE, e.getMessage() + ": /" + commandLine, e.getCause() != null ? e.getCause() : e);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        } catch (RuntimeException e) {
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + command, e);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** The completions the command offers for the last word of the line (without '/'). */
    @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String commandLine) {
        String[] parts = SPACE.split(commandLine, -1);
        // A line with no space yields no completions here; the Bukkit command map then offers the
        // matching command labels.
        Command command = parts.length < 2 ? null : getCommand(parts[0]);
        if (command == null) {
            return new ArrayList<>();
        }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        return command.tabComplete(sender, parts[0], args);
    }
}
