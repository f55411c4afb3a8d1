// Stand-in for the Bukkit server API (org.bukkit.inventory.meta.ItemMeta): name, lore and data of an item.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.persistence.PersistentDataHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    boolean hasDisplayName();

    @NotNull String getDisplayName();

    void setDisplayName(@Nullable String name);

    boolean hasLore();

    @Nullable List<String> getLore();

    void setLore(@Nullable List<String> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(@Nullable Integer data);

    @NotNull ItemMeta clone();
}
