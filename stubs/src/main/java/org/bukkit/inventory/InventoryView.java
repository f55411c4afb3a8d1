// Stand-in for the Bukkit server API (org.bukkit.inventory.InventoryView): the window a player has open, a top inventory over their own.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InventoryView {
    @NotNull Inventory getTopInventory();

    @NotNull Inventory getBottomInventory();

    @NotNull HumanEntity getPlayer();

    @NotNull InventoryType getType();

    @NotNull String getTitle();

    void setTitle(@NotNull String title);

    /** Raw slots count the top inventory first, then the player's own. */
    int countSlots();

    @Nullable Inventory getInventory(int rawSlot);

    /** The slot within its own inventory of a raw slot. */
    int convertSlot(int rawSlot);

    @Nullable ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, @Nullable ItemStack item);

    @Nullable ItemStack getCursor();

    void setCursor(@Nullable ItemStack item);

    /** Closes the window for the player, who then sees their own inventory. */
    void close();
}
