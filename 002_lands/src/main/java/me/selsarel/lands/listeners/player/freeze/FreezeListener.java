/*
 * Decides whether freeze damage applies to a player. It checks the player's land role permission
 * for breaking powder snow at their location and cancels the damage when that permission is
 * missing.
 */
package me.selsarel.lands.listeners.player.freeze;

import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.listeners.AbstractSignListener;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

public class FreezeListener extends AbstractSignListener implements Listener {

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent e) {
        // Other damage causes and non-player entities are let through unchanged. This filter is
        // also what makes the Player cast below valid.
        if (e.getCause() != EntityDamageEvent.DamageCause.FREEZE || e.getEntityType() != EntityType.PLAYER) {
            return;
        }

        Entity mcPlayer = e.getEntity();
        LandWorldImpl worldLand = landManager.getWorld(mcPlayer.getWorld());

        // In worlds without land data, freeze damage is left as it is.
        if (worldLand == null) {
            return;
        }

        // freeze damage is treated like breaking powder snow at the player's location
        if (!worldLand.hasRoleFlagAt(landManager.getLandPlayer((Player) mcPlayer), mcPlayer.getLocation(), Material.POWDER_SNOW, Flags.BLOCK_BREAK, false)) {
            e.setCancelled(true);
        }
    }

}
