package me.selsarel.lands.core.nation.item;

import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the given list itself, so it must be mutable and changes show in both places.
 */
public class ItemEntries {

    protected final List<ItemEntry> entries;

    public ItemEntries(List<ItemEntry> entries) {
        this.entries = entries;
    }

    /**
     * Adds an entry to the list.
     *
     * @param entry The entry that should be added.
     * @return Success.
     */
    public boolean add(ItemEntry entry) {
        if (findEntry(entry.getItem()) != null) {
            return false;
        }

        entries.add(entry);
        return true;
    }

    /**
     * Removes an entry from the list.
     *
     * @param entry The entry that should be removed.
     * @return Success.
     */
    public boolean remove(ItemEntry entry) {
        return entries.remove(entry);
    }

    /**
     * Add an item to the items.
     *
     * @param item The item that should be added.
     * @return Success. If an item cannot be added, as it does not match an entry, false is returned.
     */
    public boolean addItem(ItemStack item) {
        for (ItemEntry entry : entries) {
            if (entry.addIfSimilar(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the entry by the requested item.
     *
     * @param item The requested item.
     * @return The entry or null if not found.
     */
    public @Nullable
    ItemEntry findEntry(ItemStack item) {
        for (ItemEntry entry : entries) {
            if (entry.getItem().isSimilar(item)) {
                return entry;
            }
        }

        return null;
    }
}
