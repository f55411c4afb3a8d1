/*
 * Holds one fixed integer as an IntCondition, so every check tests only that value.
 */
package me.selsarel.lands.utils.number;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public class IntValue extends IntCondition {

    private final int value;

    public IntValue(int value) {
        this.value = value;
    }

    @Override
    public boolean matches(@NotNull Predicate<Integer> checker) {
        return checker.test(value);
    }

    @Override
    public int compareTo(int i) {
        // Signals equality, not order: value 5 gives 1 for 5 and -1 for 4 or 6.
        return value == i ? 1 : -1;
    }

    @Override
    public int getSize() {
        return 1;
    }

    @Override
    public boolean isLessThan(int i) {
        return value < i;
    }

    @Override
    public IntCondition adjust(int adjustTo, int adjustByNow) {
        // Returns a new instance; e.g. value 7, adjustTo 5, adjustByNow 2 gives 9, while 3 stays
        // 3.
        return new IntValue(value < adjustTo ? value : value + adjustByNow);
    }

    @Override
    public boolean isEqualTo(int i) {
        return value == i;
    }
}
