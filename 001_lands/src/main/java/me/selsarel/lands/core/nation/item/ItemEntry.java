/*
 * Counts how many of one item have been received toward a required amount. addIfSimilar adds a
 * stack's amount only when it matches by isSimilar, which ignores stack size.
 */
package me.selsarel.lands.core.nation.item;

import org.bukkit.inventory.ItemStack;

public class ItemEntry {

    private final int requiredAmount;
    private final ItemStack item;
    private int addedAmount;

    public ItemEntry(ItemStack item, int requiredAmount) {
        this.item = item;
        this.requiredAmount = requiredAmount;
    }

    public boolean addIfSimilar(ItemStack received) {
        if (!item.isSimilar(received)) {
            return false;
        }

        // The sum has no cap, so it can exceed requiredAmount.
        addedAmount += received.getAmount();
        return true;
    }

    public int getAddedAmount() {
        return addedAmount;
    }

    public ItemStack getItem() {
        return item;
    }

    public int getRequiredAmount() {
        return requiredAmount;
    }
}
