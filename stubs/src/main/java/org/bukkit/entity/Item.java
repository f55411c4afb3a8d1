// Stand-in for the Bukkit server API (org.bukkit.entity.Item): an item stack lying in the world.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public interface Item extends Entity {
    @NotNull ItemStack getItemStack();

    void setItemStack(@NotNull ItemStack stack);
}
