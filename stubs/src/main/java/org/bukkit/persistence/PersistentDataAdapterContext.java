// Stand-in for the Bukkit server API (org.bukkit.persistence.PersistentDataAdapterContext): lets a data type make nested containers.
package org.bukkit.persistence;

import org.jetbrains.annotations.NotNull;

public interface PersistentDataAdapterContext {
    @NotNull PersistentDataContainer newPersistentDataContainer();
}
