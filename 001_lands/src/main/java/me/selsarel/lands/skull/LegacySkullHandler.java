/*
 * Handles spawn flags, owner lookup and skull owners for one server version through the server's
 * internal classes. Spawn flags and owners are stored in persistent data containers under keys
 * from LandsConfig. Skull owners are set directly on the live skull tile entity as a game profile
 * from the player manager.
 */
package me.selsarel.lands.skull;

import java.util.UUID;

import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.utils.version.LabeledVersionAdapter;
import me.selsarel.lands.framework.utils.version.types.ServerVersion;

import net.minecraft.server.v1_15_R1.BlockPosition;
import net.minecraft.server.v1_15_R1.TileEntitySkull;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Skull;
import org.bukkit.block.data.Rotatable;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

public class LegacySkullHandler extends LabeledVersionAdapter implements OwnershipStatus {

    public LegacySkullHandler() {
        super(ServerVersion.v1_15, "1.13.x");
    }

    @Override
    public void setSpawnFlag(Entity entity) {
        // Only the key's presence matters, because hasSpawnFlag checks for a BYTE under the same
        // key; the stored 0 is never read.
        entity.getPersistentDataContainer().set(LandsConfig.getInstance().getKey("sp"), PersistentDataType.BYTE, (byte) 0);
    }

    @Override
    public boolean hasSpawnFlag(Entity entity) {
        return entity.getPersistentDataContainer().has(LandsConfig.getInstance().getKey("sp"), PersistentDataType.BYTE);
    }

    @Override
    public UUID getOwnerUuid(ItemMeta meta, UUID fallback) {
        PersistentDataContainer data = meta.getPersistentDataContainer();
        NamespacedKey key = LandsConfig.getInstance().getKey("o");

        // A STRING under the owner key is parsed as a UUID, and a malformed string makes
        // UUID.fromString throw IllegalArgumentException. Otherwise fallback is returned
        // unchanged, even when it is null.
        if (data.has(key, PersistentDataType.STRING)) {
            return UUID.fromString(data.get(key, PersistentDataType.STRING));
        }

        return fallback;
    }

    @Override
    public void applySkullOwner(Skull skull, UUID uuid, @Nullable Rotatable rotatable) {
        // A null rotatable leaves the block's current data in place.
        if (rotatable != null) {
            skull.setBlockData(rotatable);
        }

        // The snapshot is written first, so that it can't overwrite the profile set below on the
        // live tile entity.
        skull.update(true, false);

        final CraftWorld craftWorld = (CraftWorld) skull.getWorld();
        final net.minecraft.server.v1_15_R1.World nmsWorld = craftWorld.getHandle();

        // The skull is looked up by its coordinates in the internal world; the cast assumes the
        // block entity there is a skull.
        final TileEntitySkull tileEntitySkull = (TileEntitySkull) nmsWorld.getTileEntity(new BlockPosition(skull.getX(), skull.getY(), skull.getZ()));

        // With no tile entity at that position, or no uuid, only the block data is applied.
        if (tileEntitySkull != null && uuid != null) {
            tileEntitySkull.setGameProfile(LandsLogger.getInstance().getPlayerManager().getPlayerProfile(uuid).toGameProfile());
        }
    }
}
