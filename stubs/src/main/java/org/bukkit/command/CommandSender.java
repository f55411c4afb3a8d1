// Stand-in for the Bukkit server API (org.bukkit.command.CommandSender): whoever can run commands and get messages.
package org.bukkit.command;

import org.bukkit.Server;
import org.jetbrains.annotations.NotNull;

public interface CommandSender {
    void sendMessage(@NotNull String message);

    void sendMessage(@NotNull String... messages);

    @NotNull String getName();

    @NotNull Server getServer();

    boolean hasPermission(@NotNull String permission);

    boolean isOp();
}
