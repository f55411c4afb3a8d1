/*
 * Sets a head block's rotation and owner on servers with player profiles. The owner's UUID and
 * last known name become a profile before the state is written back.
 */
package me.selsarel.lands.util.version;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.block.Skull;
import org.bukkit.block.data.Rotatable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Game versions with player profiles (1.18 and later): a head gets the owner's profile.
 */
public class ModernServerVersion extends ServerVersion {

    public ModernServerVersion(@NotNull MinecraftVersion version) {
        super(version, Info.parse(Bukkit.getBukkitVersion()));
    }

    @Override
    public void updateHead(@NotNull Skull skull, @Nullable UUID owner, @NotNull Rotatable data) {
        skull.setBlockData(data);

        if (owner != null) {
            // For a player the server has never seen, getName may be null, so the profile can hold
            // the UUID alone.
            skull.setOwnerProfile(Bukkit.createPlayerProfile(owner, Bukkit.getOfflinePlayer(owner).getName()));
        }

        skull.update(true, false);
    }
}
