package me.selsarel.lands.framework.util;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Chest;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Item stack helpers: menu icons taken from a cursor, and handing items into an inventory with
 * whatever does not fit dropped at the inventory's holder.
 */
public final class ItemUtil {

    private ItemUtil() {
    }

    /**
     * A copy of the stack with an amount of 1, as stored for an icon. The given stack is left
     * untouched.
     */
    @NotNull
    public static ItemStack normalize(@NotNull ItemStack stack) {
        ItemStack copy = stack.clone();
        copy.setAmount(1);
        return copy;
    }

    /**
     * Adds the amount of the item, split into full stacks, to the inventory. What does not fit is
     * dropped at the holder (or the inventory's location).
     *
     * @return true when some items did not fit and were dropped
     */
    public static boolean addToInventory(@NotNull Inventory inventory, @NotNull ItemStack item, int amount) {
        if (amount <= 0) {
            return false;
        }

        int max = Math.max(1, item.getMaxStackSize());
        boolean dropped = false;

        while (amount > 0) {
            ItemStack stack = item.clone();
            int count = Math.min(max, amount);
            stack.setAmount(count);
            amount -= count;

            Map<Integer, ItemStack> leftovers = inventory.addItem(stack);

            for (ItemStack leftover : leftovers.values()) {
                dropped |= drop(inventory, leftover);
            }
        }

        return dropped;
    }

    /** Same as {@link #addToInventory(Inventory, ItemStack, int)}. */
    public static boolean addItems(@NotNull Inventory inventory, @NotNull ItemStack item, int amount) {
        return addToInventory(inventory, item, amount);
    }

    /** Same as {@link #addToInventory(Inventory, ItemStack, int)}. */
    public static boolean addItem(@NotNull Inventory inventory, @NotNull ItemStack item, int amount) {
        return addToInventory(inventory, item, amount);
    }

    /** Same as {@link #addToInventory(Inventory, ItemStack, int)}. */
    public static boolean giveItem(@NotNull Inventory inventory, @NotNull ItemStack item, int amount) {
        return addToInventory(inventory, item, amount);
    }

    /** Same as {@link #addToInventory(Inventory, ItemStack, int)}. */
    public static boolean giveItems(@NotNull Inventory inventory, @NotNull ItemStack item, int amount) {
        return addToInventory(inventory, item, amount);
    }

    /** Same as {@link #addToInventory(Inventory, ItemStack, int)}. */
    public static boolean returnItems(@NotNull Inventory inventory, @NotNull ItemStack item, int amount) {
        return addToInventory(inventory, item, amount);
    }

    /**
     * Removes one item like the given one from the inventory.
     *
     * @return true when one was found and removed
     */
    public static boolean removeItem(@NotNull Inventory inventory, @NotNull ItemStack item) {
        ItemStack one = item.clone();
        one.setAmount(1);
        return inventory.removeItem(one).isEmpty();
    }

    /**
     * Same material and meta, any amount; false when either is null.
     */
    public static boolean isSimilar(@Nullable ItemStack a, @Nullable ItemStack b) {
        return a != null && b != null && a.isSimilar(b);
    }

    /** Same as {@link #isSimilar(ItemStack, ItemStack)}. */
    public static boolean matches(@Nullable ItemStack item, @Nullable ItemStack other) {
        return isSimilar(item, other);
    }

    /**
     * The side on which the other half of a double chest lies, null for a single chest.
     */
    @Nullable
    public static BlockFace getConnectedFace(@NotNull Chest chest) {
        BlockFace facing = chest.getFacing();

        switch (chest.getType()) {
            case LEFT:
                return clockwise(facing);
            case RIGHT:
                return clockwise(clockwise(clockwise(facing)));
            default:
                return null;
        }
    }

    private static BlockFace clockwise(BlockFace face) {
        switch (face) {
            case NORTH:
                return BlockFace.EAST;
            case EAST:
                return BlockFace.SOUTH;
            case SOUTH:
                return BlockFace.WEST;
            case WEST:
                return BlockFace.NORTH;
            default:
                return face;
        }
    }

    private static boolean drop(Inventory inventory, ItemStack stack) {
        InventoryHolder holder = inventory.getHolder();
        Location location = holder instanceof Entity ? ((Entity) holder).getLocation() : inventory.getLocation();

        if (location == null || location.getWorld() == null) {
            return false;
        }

        location.getWorld().dropItem(location, stack);
        return true;
    }
}
