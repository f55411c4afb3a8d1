package me.selsarel.lands.listeners;

import me.selsarel.lands.api.applicationframework.cache.NodeType;
import me.selsarel.lands.common.LandsLogger;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Loads a player's data when they join and stores and unloads it when they leave. Everything a
 * join brings (invites, inbox news, first-join items, a player standing where they may not) is
 * done by the storage once the data has loaded.
 */
public class JoinListener extends AbstractSignListener implements Listener {

    @EventHandler(priority = EventPriority.LOW)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        instance.loadPlayer(player, getSource(player));
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        instance.onPlayerQuit(player.getUniqueId(), getSource(player));
    }

    // A player connected to this server is handled here; one seen from another server is only
    // mirrored.
    private static NodeType getSource(Player player) {
        return LandsLogger.getServerFilter().isSender(player) ? NodeType.SENDER : NodeType.RECEIVER;
    }
}
