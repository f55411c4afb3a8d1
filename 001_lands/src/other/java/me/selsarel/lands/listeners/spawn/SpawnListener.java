/*
 * Cancels Paper's pre-spawn events, for spawners and for creatures, whenever
 * ListenerUtils.isSpawnAllowed rejects the spawn at its location, so the entity is never created.
 */
package me.selsarel.lands.listeners.spawn;

import com.destroystokyo.paper.event.entity.PreCreatureSpawnEvent;
import com.destroystokyo.paper.event.entity.PreSpawnerSpawnEvent;

import me.selsarel.lands.listeners.ListenerUtils;
import me.selsarel.lands.listeners.LandsListener;

import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class SpawnListener extends LandsListener implements Listener {
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPreSpawnerSpawn(PreSpawnerSpawnEvent event) {
       // The cast picks the isSpawnAllowed overload that takes an Entity, and no entity is passed
       // for spawner spawns.
       if (!ListenerUtils.isSpawnAllowed((Entity) null, event.getSpawnLocation())) {
            event.setCancelled(true);
       }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPreCreatureSpawn(PreCreatureSpawnEvent event) {
        if (!ListenerUtils.isSpawnAllowed(event.getReason(), event.getType(), event.getSpawnLocation())) {
            event.setCancelled(true);
        }
    }
}
