/*
 * Cancels MythicMobs spawns wherever the entity protection rules forbid a natural spawn of that
 * entity type at that location.
 */
package me.selsarel.lands.integration.claim;

import io.lumine.mythic.bukkit.events.MythicMobSpawnEvent;

import me.selsarel.lands.listeners.AbstractSignListener;
import me.selsarel.lands.listeners.EntityProtectionListener;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class MythicSpawnListener extends AbstractSignListener implements Listener {

    // Cancel MythicMobs spawns that are not allowed at the spawn location.
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMobSpawn(MythicMobSpawnEvent event) {
        // LOWEST priority means this check runs before other listeners; already cancelled spawns
        // are skipped.
        if (!EntityProtectionListener.isNaturalSpawnAllowed(event.getEntity().getType(), event.getLocation())) {
            event.setCancelled();
        }
    }

}
