// Stand-in for the Bukkit server API (org.bukkit.inventory.PlayerInventory): slots 0-8 hotbar, 9-35 storage, 36-39 armour, 40 off-hand.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike Bukkit's PlayerInventory, this stub declares no per-piece armour accessors such as
 * getHelmet or setBoots.
 */
public interface PlayerInventory extends Inventory {
    @Override
    @Nullable HumanEntity getHolder();

    @NotNull ItemStack getItemInMainHand();

    void setItemInMainHand(@Nullable ItemStack item);

    @NotNull ItemStack getItemInOffHand();

    void setItemInOffHand(@Nullable ItemStack item);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    /** Boots, leggings, chestplate, helmet. */
    @Nullable ItemStack @NotNull [] getArmorContents();

    void setArmorContents(@Nullable ItemStack @NotNull [] items);

    @NotNull ItemStack getItem(@NotNull EquipmentSlot slot);

    void setItem(@NotNull EquipmentSlot slot, @Nullable ItemStack item);
}
