// Stand-in for the Bukkit server API (org.bukkit.inventory.EntityEquipment): what an entity holds and wears.
package org.bukkit.inventory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EntityEquipment {
    @NotNull ItemStack getItem(@NotNull EquipmentSlot slot);

    void setItem(@NotNull EquipmentSlot slot, @Nullable ItemStack item);

    @NotNull ItemStack getItemInMainHand();

    void setItemInMainHand(@Nullable ItemStack item);

    /** Boots, leggings, chestplate, helmet. */
    @NotNull ItemStack @NotNull [] getArmorContents();

    void setArmorContents(@Nullable ItemStack @NotNull [] items);
}
