package me.selsarel.lands.listeners;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Registered instead of every other listener when loading the stored data failed and
 * "database.error-disallow-join" is set: nobody may join, so nobody plays on lands whose data is
 * missing. It needs no storage, and so does not extend the listener base.
 */
public class DisallowJoinListener implements Listener {

    public static final String KICK_MESSAGE = ChatColor.RED + "[Lands] Loading the data of Lands failed. Joining is not possible until this is fixed. Please contact an administrator.";

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        event.getPlayer().kickPlayer(KICK_MESSAGE);
    }
}
