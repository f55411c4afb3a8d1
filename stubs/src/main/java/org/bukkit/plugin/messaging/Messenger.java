// Stand-in for the Bukkit server API (org.bukkit.plugin.messaging.Messenger): the plugin message channels
// that plug-ins register to send messages through a player's connection (e.g. to the proxy).
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public interface Messenger {
    /** Whether the plug-in may send on the channel. */
    boolean isOutgoingChannelRegistered(@NotNull Plugin plugin, @NotNull String channel);

    void registerOutgoingPluginChannel(@NotNull Plugin plugin, @NotNull String channel);
}
