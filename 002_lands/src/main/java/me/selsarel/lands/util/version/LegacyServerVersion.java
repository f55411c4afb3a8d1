/*
 * Sets a head block's rotation and owner on servers without player profiles. The owner's UUID is
 * turned into an offline player before the state is written back.
 */
package me.selsarel.lands.util.version;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.block.Skull;
import org.bukkit.block.data.Rotatable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Game versions before player profiles: a head gets its owner as an offline player.
 */
public class LegacyServerVersion extends ServerVersion {

    public LegacyServerVersion(@NotNull MinecraftVersion version) {
        super(version, Info.parse(Bukkit.getBukkitVersion()));
    }

    @Override
    public void updateHead(@NotNull Skull skull, @Nullable UUID owner, @NotNull Rotatable data) {
        skull.setBlockData(data);

        if (owner != null) {
            skull.setOwningPlayer(Bukkit.getOfflinePlayer(owner));
        }

        // The update is forced even if the block type changed, and no physics update reaches the
        // neighbouring blocks.
        skull.update(true, false);
    }
}
