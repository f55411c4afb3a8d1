// Stand-in for the Bukkit server API (org.bukkit.command.CommandMap): the server's commands by label.
package org.bukkit.command;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CommandMap {
    /**
     * Registers the command under "fallbackPrefix:name" and, where free, under its name and aliases.
     * Returns false when the name itself was taken (the command is then only under the prefixed label).
     */
    boolean register(@NotNull String fallbackPrefix, @NotNull Command command);

    @Nullable Command getCommand(@NotNull String name);

    /** Runs the command line (without '/'); false when no command has its label. */
    boolean dispatch(@NotNull CommandSender sender, @NotNull String commandLine);
}
