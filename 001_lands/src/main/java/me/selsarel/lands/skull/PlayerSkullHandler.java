/*
 * Handles spawn flags, owner lookup and skull owners through the Bukkit API alone. Flags and
 * owners are stored in persistent data containers under keys from LandsConfig. Skull owners are
 * set from an offline player looked up by uuid.
 */
package me.selsarel.lands.skull;

import java.util.UUID;

import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.api.utils.PlayerUtils;
import me.selsarel.lands.framework.utils.version.VersionAdapter;
import me.selsarel.lands.framework.utils.version.types.ServerVersion;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Skull;
import org.bukkit.block.data.Rotatable;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

public class PlayerSkullHandler extends VersionAdapter implements OwnershipStatus {

    public PlayerSkullHandler(ServerVersion parent) {
        super(parent);
    }

    @Override
    public void setSpawnFlag(Entity entity) {
        entity.getPersistentDataContainer().set(LandsConfig.getInstance().getKey("sp"), PersistentDataType.BYTE, (byte) 0);
    }

    @Override
    public boolean hasSpawnFlag(Entity entity) {
        // True when any BYTE is stored under the spawn key, whatever its value.
        return entity.getPersistentDataContainer().has(LandsConfig.getInstance().getKey("sp"), PersistentDataType.BYTE);
    }

    @Override
    public UUID getOwnerUuid(ItemMeta meta, UUID fallback) {
        PersistentDataContainer data = meta.getPersistentDataContainer();
        NamespacedKey key = LandsConfig.getInstance().getKey("o");

        // Returns the stored owner when the STRING is present, and fallback otherwise; a malformed
        // stored string throws from UUID.fromString.
        if (data.has(key, PersistentDataType.STRING)) {
            return UUID.fromString(data.get(key, PersistentDataType.STRING));
        }

        return fallback;
    }

    @Override
    public void applySkullOwner(Skull skull, @Nullable UUID uuid, Rotatable rotatable) {
        skull.setBlockData(rotatable);

        // A null uuid leaves the owner as it was, and only the block data is written.
        if (uuid != null) {
            skull.setOwningPlayer(PlayerUtils.getOfflinePlayer(uuid));
        }

        // The forced update applies the snapshot even if the block type has changed, and does no
        // physics update.
        skull.update(true, false);
    }
}
