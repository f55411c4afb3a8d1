/*
 * Cancels freeze damage that players take from powdered snow wherever the claimed world would not
 * let that player break powder snow at their location, checked against the block-break flag. Other
 * damage causes, non-player entities and worlds with no claimed-world entry are left alone, and
 * events that are already cancelled are skipped.
 */
package me.selsarel.lands.listeners.damage;

import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.listeners.LandsListener;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

public class DamageListener extends LandsListener implements Listener {

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        switch (event.getCause()) {
            // Only FREEZE is handled; every other cause falls through the switch untouched.
            case FREEZE: { // powdered snow
                if (event.getEntityType() != EntityType.PLAYER) return;
                Entity entity = event.getEntity();

                ClaimedWorld world = instance.getClaimedWorld(entity.getWorld());
                if (world == null) return;

                if (!world.canBreakBlock(instance.getPlayerLandData((Player) entity), entity.getLocation(), Material.POWDER_SNOW, Flags.BLOCK_BREAK, false)) {
                    event.setCancelled(true);
                }
            } break;
        }
    }
}
