/*
 * Cancels MythicMobs spawns at the lowest priority whenever the plugin's spawn rules reject that
 * entity type at that location. This makes custom mobs follow the same rules as ordinary spawns.
 */
package me.selsarel.lands.integration.hooks;

import io.lumine.mythic.bukkit.events.MythicMobSpawnEvent;

import me.selsarel.lands.listeners.SpawnListener;
import me.selsarel.lands.listeners.LandsListener;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class MythicMobSpawnListener extends LandsListener implements Listener {

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMythicMobSpawn(MythicMobSpawnEvent event) {
        if (!SpawnListener.isSpawnAllowed(event.getEntity().getType(), event.getLocation())) {
            event.setCancelled();
        }
    }
}
