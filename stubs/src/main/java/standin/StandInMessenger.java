// Stand-in server (for the Bukkit server API): the plugin message channels registered for sending, by plug-in.
package standin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.jetbrains.annotations.NotNull;

public final class StandInMessenger implements Messenger {
    private final Map<String, Set<String>> outgoing = new ConcurrentHashMap<>();

    @Override
    public boolean isOutgoingChannelRegistered(@NotNull Plugin plugin, @NotNull String channel) {
        Set<String> channels = outgoing.get(plugin.getName());
        return channels != null && channels.contains(channel);
    }

    @Override
    public void registerOutgoingPluginChannel(@NotNull Plugin plugin, @NotNull String channel) {
        // Any channel string is kept; Bukkit's messenger checks the name and throws on an invalid
        // one.
        outgoing.computeIfAbsent(plugin.getName(), name -> ConcurrentHashMap.newKeySet()).add(channel);
    }
}
