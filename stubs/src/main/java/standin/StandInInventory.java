// Stand-in server (for the Bukkit server API): an inventory of numbered slots (chests, menus, minecarts).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A fixed array of slots guarded by the instance lock. It has no maximum stack size of its own, so
 * addItem stacks each item up to that item's own limit. A Bukkit inventory also caps stacks at the
 * inventory's maximum.
 */
public class StandInInventory implements Inventory {
    private final InventoryType type;
    private final String title;
    private final InventoryHolder holder;
    /** Empty slots hold null, never air. */
    private final ItemStack[] slots;

    public StandInInventory(@NotNull InventoryType type, int size, @NotNull String title, @Nullable InventoryHolder holder) {
        if (size <= 0) {
            throw new IllegalArgumentException("Inventory size must be positive: " + size);
        }
        this.type = type;
        this.title = title;
        this.holder = holder;
        this.slots = new ItemStack[size];
    }

    /** The title a window of this inventory opens with. */
    public @NotNull String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public @NotNull InventoryType getType() {
        return type;
    }

    /** The item in the slot (the inventory's own stack, so changing it changes the slot), or null. */
    @Override
    public synchronized @Nullable ItemStack getItem(int index) {
        return slots[index];
    }

    /** Puts a copy of the item in the slot; null or air empties it. */
    @Override
    public synchronized void setItem(int index, @Nullable ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public synchronized @NotNull HashMap<Integer, ItemStack> addItem(@NotNull ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = Objects.requireNonNull(items[i], "item");
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack there = slots[slot];
                if (there != null && there.isSimilar(item) && there.getAmount() < max) {
                    int moved = Math.min(remaining, max - there.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack stack = item.clone();
                    stack.setAmount(Math.min(remaining, max));
                    slots[slot] = stack;
                    remaining -= stack.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public synchronized @NotNull HashMap<Integer, ItemStack> removeItem(@NotNull ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = Objects.requireNonNull(items[i], "item");
            int remaining = item.getAmount();
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                ItemStack there = slots[slot];
                if (there != null && there.isSimilar(item)) {
                    int taken = Math.min(remaining, there.getAmount());
                    there.setAmount(there.getAmount() - taken);
                    if (there.getAmount() <= 0) {
                        slots[slot] = null;
                    }
                    remaining -= taken;
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public synchronized @Nullable ItemStack @NotNull [] getContents() {
        return slots.clone();
    }

    @Override
    public synchronized void setContents(@Nullable ItemStack @NotNull [] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        }
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    /** The slots that addItem fills. */
    protected int storageSize() {
        return slots.length;
    }

    @Override
    public synchronized @Nullable ItemStack @NotNull [] getStorageContents() {
        return Arrays.copyOf(slots, storageSize());
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public synchronized void clear(int index) {
        slots[index] = null;
    }

    @Override
    public synchronized boolean contains(@NotNull Material material) {
        for (ItemStack item : slots) {
            if (item != null && item.getType() == material) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (slots[i] == null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public synchronized boolean isEmpty() {
        for (ItemStack item : slots) {
            if (item != null) {
                return false;
            }
        }
        return true;
    }

    /** The online players whose open window shows this inventory. */
    @Override
    public @NotNull List<HumanEntity> getViewers() {
        List<HumanEntity> viewers = new ArrayList<>();
        for (org.bukkit.entity.Player player : Bukkit.getOnlinePlayers()) {
            if (player.getOpenInventory().getTopInventory() == this || player.getOpenInventory().getBottomInventory() == this) {
                viewers.add(player);
            }
        }
        return viewers;
    }

    @Override
    public @Nullable InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public @Nullable Location getLocation() {
        if (holder instanceof BlockInventoryHolder) {
            return ((BlockInventoryHolder) holder).getBlock().getLocation();
        }
        if (holder instanceof Entity) {
            return ((Entity) holder).getLocation();
        }
        return null;
    }

    @Override
    public @NotNull Iterator<ItemStack> iterator() {
        // This walks a copy of the contents taken at the call. Later changes to the inventory
        // don't show, and the iterator cannot write back to the slots. Bukkit's iterator reads and
        // sets the live slots.
        return Arrays.asList(getContents()).iterator();
    }

    @Override
    public String toString() {
        return "Inventory{" + type + ", " + title + ", " + slots.length + " slots}";
    }
}
