package me.selsarel.lands.impl.stacktally;

import org.bukkit.inventory.ItemStack;

/**
 * Sums the amounts of stacks similar to a template stack. The template's own amount is never
 * added, so the tally starts at zero.
 */
public class ItemCounter {

    private final ItemStack stack;
    private final int slot;
    private int amount;

    public ItemCounter(ItemStack stack, int slot) {
        this.stack = stack;
        this.slot = slot;
    }

    /**
     * Add the specified stack.
     * @param stack Given stack.
     * @return True if stack was similar to the counted stack.
     */
    public boolean addIfSimilar(ItemStack stack) {
        if (!this.stack.isSimilar(stack)) {
            return false;
        }

        amount += stack.getAmount();
        return true;
    }

    public int getAmount() {
        return amount;
    }

    public ItemStack getStack() {
        return stack;
    }

    public int getSlot() {
        return slot;
    }
}
