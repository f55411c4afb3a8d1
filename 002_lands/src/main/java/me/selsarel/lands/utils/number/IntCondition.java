package me.selsarel.lands.utils.number;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * A condition on integers, met by a set of values (one value for {@link IntValue}).
 */
public abstract class IntCondition {

    /** Whether any value of this condition passes the checker. */
    public abstract boolean matches(@NotNull Predicate<Integer> checker);

    /** How this condition stands to the integer; see the subclass for its meaning. */
    public abstract int compareTo(int i);

    /** The number of values of this condition. */
    public abstract int getSize();

    /** Whether the values are below the integer. */
    public abstract boolean isLessThan(int i);

    /**
     * A copy in which the values from adjustTo on are shifted by adjustByNow, e.g. after entries
     * were inserted or removed at adjustTo.
     */
    public abstract IntCondition adjust(int adjustTo, int adjustByNow);

    /** Whether the condition is exactly the integer. */
    public abstract boolean isEqualTo(int i);
}
