/*
 * Sets a skull's block data and, for a non-null uuid, its owner profile from the player manager,
 * then forces the snapshot onto the block without physics.
 */
package me.selsarel.lands.skull;

import java.util.UUID;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.utils.version.types.ServerVersion;

import org.bukkit.block.Skull;
import org.bukkit.block.data.Rotatable;
import org.jetbrains.annotations.Nullable;

public class OwnerProfileSkullHandler extends SkullHandler {

    public OwnerProfileSkullHandler(ServerVersion parent) {
        super(parent);
    }

    @Override
    public void applySkullOwner(Skull skull, @Nullable UUID uuid, Rotatable blockData) {
        skull.setBlockData(blockData);

        if (uuid != null) {
            skull.setOwnerProfile(LandsLogger.getInstance().getPlayerManager().getPlayerProfile(uuid).toPlayerProfile());
        }

        skull.update(true, false);
    }
}
