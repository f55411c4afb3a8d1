// Stand-in for the server API: a creature is about to spawn.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class CreatureSpawnEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final SpawnReason spawnReason;
    private boolean cancelled;

    public CreatureSpawnEvent(@NotNull LivingEntity entity, @NotNull SpawnReason spawnReason) {
        super(entity);
        this.spawnReason = spawnReason;
    }

    /**
     * Where the creature spawns: its own location.
     */
    @NotNull
    public Location getLocation() {
        return entity.getLocation();
    }

    @NotNull
    public SpawnReason getSpawnReason() {
        return spawnReason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /**
     * Why a creature spawns. The names are also looked up by string (valueOf).
     */
    public enum SpawnReason {
        NATURAL,
        DEFAULT,
        LIGHTNING,
        NETHER_PORTAL,
        REINFORCEMENTS,
        SILVERFISH_BLOCK,
        TRAP,
        VILLAGE_INVASION,
        PATROL,
        RAID,
        SPAWNER
    }
}
