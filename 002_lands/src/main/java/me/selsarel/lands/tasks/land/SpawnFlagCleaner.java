package me.selsarel.lands.tasks.land;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.framework.util.BlockMaterialSets;
import me.selsarel.lands.tasks.TimedTask;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Tameable;

/**
 * Takes away the monsters and animals that stand in an area whose monster or animal spawn flag
 * is off ("chunk.land-flags.monster_spawn.remove" and "chunk.land-flags.animal_spawn.remove" in
 * config.yml): they came in before the flag was turned off, or from outside. Tamed animals stay.
 */
public class SpawnFlagCleaner extends TimedTask {

    // In ticks: every ten seconds.
    private static final long PERIOD = 20L * 10L;

    private final boolean monsters;
    private final boolean animals;

    public SpawnFlagCleaner(boolean monsters, boolean animals) {
        super(PERIOD, PERIOD);
        this.monsters = monsters;
        this.animals = animals;
        start();
    }

    @Override
    public void run() {
        try {
            for (LandWorldImpl landWorld : Lands.getPlugin().getDatabase().getWorlds()) {
                for (Entity entity : landWorld.getWorld().getEntities()) {
                    NaturalFlag flag = getFlag(entity);
                    if (flag == null) {
                        continue;
                    }

                    AbstractArea area = landWorld.getRegionAt(entity.getLocation());
                    if (area != null && !area.hasNaturalFlag(flag)) {
                        entity.remove();
                    }
                }
            }
        } catch (Throwable throwable) {
            handleError(throwable, "Failed to remove entities where spawning is off.");
        }
    }

    // The spawn flag that governs the entity, if this cleaner removes its kind.
    private NaturalFlag getFlag(Entity entity) {
        EntityType type = entity.getType();
        if (monsters && BlockMaterialSets.monsterTypes.contains(type)) {
            return Flags.MONSTER_SPAWN;
        }

        if (animals && BlockMaterialSets.animalTypes.contains(type)) {
            // Someone's pet is no wild animal.
            if (entity instanceof Tameable tameable && tameable.getOwner() != null) {
                return null;
            }

            return Flags.ANIMAL_SPAWN;
        }

        return null;
    }
}
