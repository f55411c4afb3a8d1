// Stand-in for the Bukkit server API (org.bukkit.command.Command): a named command with aliases.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Command {
    private final String name;
    private String label;
    private List<String> aliases;
    private String description;
    private String usage;
    private String permission;
    private String permissionMessage;

    protected Command(@NotNull String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(@NotNull String name, @NotNull String description, @NotNull String usage, @NotNull List<String> aliases) {
        this.name = name;
        this.label = name;
        this.description = description;
        this.usage = usage;
        this.aliases = new ArrayList<>(aliases);
    }

    /** Runs the command; false when it failed (the server then sends the usage). */
    public abstract boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args);

    /** The completions for the last argument; by default the names of online players that start with it. */
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) {
        List<String> names = new ArrayList<>();
        // With no arguments this offers every online player, where Bukkit returns none; Bukkit
        // also sorts the names and skips players the sender cannot see.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        sender.getServer().getOnlinePlayers().forEach(player -> {
            if (player.getName().toLowerCase().startsWith(last)) {
                names.add(player.getName());
            }
        });
        return names;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull String getLabel() {
        return label;
    }

    public boolean setLabel(@NotNull String label) {
        // Always succeeds, unlike Bukkit, which keeps the label of a registered command and
        // returns false.
        this.label = label;
        return true;
    }

    public @NotNull List<String> getAliases() {
        return aliases;
    }

    public @NotNull Command setAliases(@NotNull List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public @NotNull String getDescription() {
        return description;
    }

    public @NotNull Command setDescription(@NotNull String description) {
        this.description = description;
        return this;
    }

    public @NotNull String getUsage() {
        return usage;
    }

    public @NotNull Command setUsage(@NotNull String usage) {
        this.usage = usage;
        return this;
    }

    public @Nullable String getPermission() {
        return permission;
    }

    public void setPermission(@Nullable String permission) {
        this.permission = permission;
    }

    public @Nullable String getPermissionMessage() {
        return permissionMessage;
    }

    public @NotNull Command setPermissionMessage(@Nullable String permissionMessage) {
        this.permissionMessage = permissionMessage;
        return this;
    }

    /** Whether the sender may run this command: no permission set, or the sender has it. */
    public boolean testPermissionSilent(@NotNull CommandSender target) {
        // Bukkit splits the permission at semicolons and accepts the sender if it has any part;
        // this stub tests the string whole.
        return permission == null || permission.isEmpty() || target.hasPermission(permission);
    }

    @Override
    public String toString() {
        return getClass().getName() + "(" + name + ")";
    }
}
