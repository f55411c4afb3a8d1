package me.selsarel.lands.api.player;

import java.util.Collection;
import java.util.UUID;

import me.selsarel.lands.api.land.Land;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A player the plug-in knows, as kept in storage; the player need not be online.
 */
public interface OfflinePlayer {

    @NotNull UUID getUID();

    @NotNull String getName();

    /**
     * The lands the player is a member of.
     */
    @NotNull Collection<? extends Land> getLands();

    /**
     * The number of lands the player is a member of.
     */
    int getSize();

    /**
     * The land the player's commands act on, or null.
     */
    @Nullable Land getEditLand();
}
