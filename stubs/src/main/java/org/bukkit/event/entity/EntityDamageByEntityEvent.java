// Stand-in for the server API: an entity is about to take damage from another entity. It shares
// the handler list of EntityDamageEvent, so EntityDamageEvent handlers see it too; a dispatcher
// hands it only to handlers whose parameter type it is an instance of.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;

public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    public EntityDamageByEntityEvent(@NotNull Entity damager, @NotNull Entity damagee, @NotNull DamageCause cause) {
        super(damagee, cause);
        this.damager = damager;
    }

    /**
     * The entity that deals the damage (for a shot, the projectile).
     */
    @NotNull
    public Entity getDamager() {
        return damager;
    }
}
