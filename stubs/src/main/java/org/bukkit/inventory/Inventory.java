// Stand-in for the Bukkit server API (org.bukkit.inventory.Inventory): numbered slots of item stacks.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();

    @NotNull InventoryType getType();

    @Nullable ItemStack getItem(int index);

    void setItem(int index, @Nullable ItemStack item);

    /** Adds the items, filling similar stacks first; what did not fit is returned by argument index. */
    @NotNull HashMap<Integer, ItemStack> addItem(@NotNull ItemStack... items);

    /** Removes the amounts of the items; what could not be removed is returned by argument index. */
    @NotNull HashMap<Integer, ItemStack> removeItem(@NotNull ItemStack... items);

    /** A copy of every slot (null for empty ones). */
    @Nullable ItemStack @NotNull [] getContents();

    void setContents(@Nullable ItemStack @NotNull [] items);

    /** The slots that hold ordinary items (for a player: without armour and off-hand). */
    @Nullable ItemStack @NotNull [] getStorageContents();

    void clear();

    void clear(int index);

    boolean contains(@NotNull Material material);

    /** The first empty slot, or -1. */
    int firstEmpty();

    boolean isEmpty();

    @NotNull List<HumanEntity> getViewers();

    @Nullable InventoryHolder getHolder();

    /** Where the inventory's block or entity is, or null for a menu. */
    @Nullable Location getLocation();
}
