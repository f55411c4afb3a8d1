// Stand-in for the Bukkit server API (org.bukkit.entity.AnimalTamer): who can own a tamed animal.
package org.bukkit.entity;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AnimalTamer {
    @NotNull UUID getUniqueId();

    @Nullable String getName();
}
