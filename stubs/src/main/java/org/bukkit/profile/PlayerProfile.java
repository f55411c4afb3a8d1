// Stand-in for the Bukkit server API (org.bukkit.profile.PlayerProfile): the identity of a player (as on a head).
package org.bukkit.profile;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface PlayerProfile extends Cloneable {
    @Nullable UUID getUniqueId();

    @Nullable String getName();

    boolean isComplete();

    PlayerProfile clone();
}
