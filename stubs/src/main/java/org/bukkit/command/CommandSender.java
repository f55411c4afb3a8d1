// Stand-in for the Bukkit server API (org.bukkit.command.CommandSender): whoever can run commands and get messages.
package org.bukkit.command;

import java.util.Set;

import org.bukkit.Server;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.jetbrains.annotations.NotNull;

public interface CommandSender {
    void sendMessage(@NotNull String message);

    void sendMessage(@NotNull String... messages);

    @NotNull String getName();

    @NotNull Server getServer();

    boolean hasPermission(@NotNull String permission);

    boolean isOp();

    /** The permissions in effect for the sender (those set, the defaults that apply, and their children). */
    @NotNull Set<PermissionAttachmentInfo> getEffectivePermissions();
}
