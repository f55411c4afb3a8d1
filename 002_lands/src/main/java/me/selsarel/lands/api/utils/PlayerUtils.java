package me.selsarel.lands.api.utils;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/**
 * Player helpers. The plug-in hands in its name lookup through {@link #getName(UUID)}.
 */
public abstract class PlayerUtils {

    /**
     * The last known name of the player.
     */
    public abstract @NotNull String getName(@NotNull UUID uuid);

    /**
     * The server's record of the player, whether or not they ever joined.
     */
    @SuppressWarnings("deprecation")
    public static @NotNull OfflinePlayer getOfflinePlayer(@NotNull UUID uuid) {
        return Bukkit.getOfflinePlayer(uuid);
    }
}
