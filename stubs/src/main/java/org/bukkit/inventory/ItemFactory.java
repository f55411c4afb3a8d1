// Stand-in for the Bukkit server API (org.bukkit.inventory.ItemFactory): makes and compares item metas.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ItemFactory {
    /** A fresh meta of the material's kind (e.g. SkullMeta for a player head); null for air. */
    @Nullable ItemMeta getItemMeta(@NotNull Material material);

    boolean isApplicable(@Nullable ItemMeta meta, @NotNull Material material);

    /** Whether the metas hold the same data; null counts as an empty meta. */
    boolean equals(@Nullable ItemMeta meta1, @Nullable ItemMeta meta2);

    /** A copy of the meta for the material, keeping what that material's kind of meta can hold. */
    @Nullable ItemMeta asMetaFor(@NotNull ItemMeta meta, @NotNull Material material);
}
