// Stand-in for the Bukkit server API (org.bukkit.OfflinePlayer): a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OfflinePlayer extends AnimalTamer {
    @Override
    @NotNull UUID getUniqueId();

    @Override
    @Nullable String getName();

    boolean isOnline();

    /** The online player, or null when offline. */
    @Nullable Player getPlayer();

    boolean hasPlayedBefore();

    /** Milliseconds since the epoch, 0 when never played. */
    long getFirstPlayed();

    long getLastPlayed();

    /** The player's count of the statistic (ticks for PLAY_ONE_MINUTE). */
    int getStatistic(@NotNull Statistic statistic);

    boolean isOp();

    void setOp(boolean op);
}
