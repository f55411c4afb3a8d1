/*
 * Declares the version-dependent calls that the rest of the code needs for player heads and
 * entities. These cover dismounting an entity, telling mobs and players apart, and setting skull
 * owners on items and placed blocks.
 */
package me.selsarel.lands.compat;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Skull;
import org.bukkit.block.data.Rotatable;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.meta.ItemMeta;

public interface SkullCompat {

    void dismount(Entity player);

    boolean isMob(Entity entity);

    UUID applySkullOwner(ItemMeta meta, UUID uuid);

    /**
     * Implementations may place the skull through reflection, so callers must handle every checked
     * reflection exception listed here.
     */
    void placeSkull(Skull skull, UUID uuid, Rotatable rotatable) throws InvocationTargetException,
            IllegalAccessException, NoSuchMethodException, ClassNotFoundException, InstantiationException;

    String getSkullType();

    boolean isSkullMaterial(Material material);

    boolean canUse(Entity entity);

    boolean isPlayerEntity(Entity entity);
}
