// Stand-in for the Bukkit server API (org.bukkit.entity.HumanEntity): a player-like entity with inventories.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HumanEntity extends LivingEntity, AnimalTamer, InventoryHolder {
    @Override
    @NotNull String getName();

    @Override
    @NotNull PlayerInventory getInventory();

    @NotNull GameMode getGameMode();

    void setGameMode(@NotNull GameMode mode);

    /** The open view; the player's own inventory when no other is open. */
    @NotNull InventoryView getOpenInventory();

    /** Opens the inventory as a menu; null when an open listener cancelled it. */
    @Nullable InventoryView openInventory(@NotNull Inventory inventory);

    void closeInventory();

    @NotNull ItemStack getItemOnCursor();

    void setItemOnCursor(@Nullable ItemStack item);
}
