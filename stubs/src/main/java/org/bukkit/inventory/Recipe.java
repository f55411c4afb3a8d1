// Stand-in for the Bukkit server API (org.bukkit.inventory.Recipe): a crafting recipe.
package org.bukkit.inventory;

import org.jetbrains.annotations.NotNull;

public interface Recipe {
    @NotNull ItemStack getResult();
}
