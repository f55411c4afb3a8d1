// Stand-in for the Bukkit server API (org.bukkit.command.CommandExecutor): runs a command.
package org.bukkit.command;

import org.jetbrains.annotations.NotNull;

public interface CommandExecutor {
    /** False makes the server send the command's usage. */
    boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args);
}
