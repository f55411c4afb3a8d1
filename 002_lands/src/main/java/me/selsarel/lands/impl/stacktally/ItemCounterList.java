package me.selsarel.lands.impl.stacktally;

import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class ItemCounterList {

    protected final List<ItemCounter> counters;

    /**
     * The given list is kept as is, not copied, so changes made through either reference are
     * shared.
     */
    public ItemCounterList(List<ItemCounter> counters) {
        this.counters = counters;
    }

    /**
     * Refuses a counter whose stack is similar to one already held, keeping at most one counter
     * per kind.
     */
    public boolean addCounter(ItemCounter counter) {
        if (findCounter(counter.getStack()) == null) {
            counters.add(counter);
            return true;
        }

        return false;
    }

    public boolean removeCounter(ItemCounter counter) {
        // Matches by identity, because ItemCounter does not override equals.
        return counters.remove(counter);
    }

    /**
     * Add something to one of our counter.
     *
     * @param stack The stack.
     * @return True if the stack is of the same type as one of the counters. Else it'll be false.
     */
    public boolean addStack(ItemStack stack) {
        for (ItemCounter counter : counters) {
            if (counter.addIfSimilar(stack)) {
                return true;
            }
        }

        return false;
    }

    @Nullable
    public ItemCounter findCounter(ItemStack stack) {
        for (ItemCounter counter : counters) {
            if (counter.getStack().isSimilar(stack)) {
                return counter;
            }
        }

        return null;
    }
}
