/*
 * Handles Paper's pre-spawn events at low priority. It uses EntityProtectionListener checks, one
 * for spawners and another for creature spawns with a reason.
 */
package me.selsarel.lands.listeners.spawn;

import com.destroystokyo.paper.event.entity.PreCreatureSpawnEvent;
import com.destroystokyo.paper.event.entity.PreSpawnerSpawnEvent;

import me.selsarel.lands.listeners.EntityProtectionListener;
import me.selsarel.lands.listeners.AbstractSignListener;

import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Cancels spawner and creature pre-spawns where spawning is not allowed.
 */
public class SpawnListener extends AbstractSignListener implements Listener {

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSpawnerSpawn(PreSpawnerSpawnEvent e) {
        // No entity exists yet at pre-spawn, so the check gets only the location. The cast fixes
        // the type of the null argument.
        if (!EntityProtectionListener.canSpawnAt((Entity) null, e.getSpawnLocation())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCreatureSpawn(PreCreatureSpawnEvent e) {
        // The creature check also looks at why and what is spawning, not only where.
        if (!EntityProtectionListener.isSpawnReasonAllowed(e.getReason(), e.getType(), e.getSpawnLocation())) {
            e.setCancelled(true);
        }
    }

}
