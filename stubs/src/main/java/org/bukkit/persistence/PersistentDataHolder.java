// Stand-in for the Bukkit server API (org.bukkit.persistence.PersistentDataHolder): something that keeps plug-in data.
package org.bukkit.persistence;

import org.jetbrains.annotations.NotNull;

public interface PersistentDataHolder {
    @NotNull PersistentDataContainer getPersistentDataContainer();
}
