// Stand-in for the server API (Paper): a monster spawner is about to spawn a creature, fired
// before the entity exists. It shares the handler list of PreCreatureSpawnEvent, so
// PreCreatureSpawnEvent handlers see it too; a dispatcher hands it only to handlers whose
// parameter type it is an instance of.
package com.destroystokyo.paper.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.jetbrains.annotations.NotNull;

public class PreSpawnerSpawnEvent extends PreCreatureSpawnEvent {

    public PreSpawnerSpawnEvent(@NotNull Location spawnLocation, @NotNull EntityType type) {
        super(spawnLocation, type, SpawnReason.SPAWNER);
    }
}
