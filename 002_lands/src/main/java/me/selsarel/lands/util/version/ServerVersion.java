package me.selsarel.lands.util.version;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import me.selsarel.lands.core.utils.version.PluginVersion;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Skull;
import org.bukkit.block.data.Rotatable;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Monster;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What differs between game versions: how a head gets its owner. Items and entities are marked
 * in their persistent data under the plug-in's keys ("o" for the owner of an item, "sp" for
 * entities from spawners).
 */
public abstract class ServerVersion extends PluginVersion {

    protected ServerVersion(@NotNull MinecraftVersion version, @NotNull Info info) {
        super(version, info);
    }

    /**
     * The owner stored on an item (e.g. a claim block), or the fallback when it has none.
     */
    @NotNull
    public UUID getOwner(@Nullable ItemMeta meta, @NotNull UUID fallback) {
        if (meta == null) {
            return fallback;
        }

        PersistentDataContainer data = meta.getPersistentDataContainer();
        NamespacedKey key = LandsConfig.getInstance().getKey("o");
        String owner = data.get(key, PersistentDataType.STRING);

        if (owner == null) {
            return fallback;
        }

        try {
            return UUID.fromString(owner);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Marks an entity that comes from a spawner.
     */
    public void onEntitySpawn(@NotNull Entity entity) {
        entity.getPersistentDataContainer().set(LandsConfig.getInstance().getKey("sp"), PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * Whether the entity is one that breaks or changes blocks on its own: monsters (creepers,
     * endermen, ravagers...), bosses and ghasts.
     */
    public boolean isGriefable(@NotNull Entity entity) {
        return entity instanceof Monster || entity instanceof Boss || entity instanceof Ghast;
    }

    /**
     * Turns the block into a head facing as given, owned by the player (none when null).
     */
    public abstract void updateHead(@NotNull Skull skull, @Nullable UUID owner, @NotNull Rotatable data)
            throws InvocationTargetException, InstantiationException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException;
}
