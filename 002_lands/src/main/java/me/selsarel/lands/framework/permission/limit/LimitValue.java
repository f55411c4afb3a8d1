package me.selsarel.lands.framework.permission.limit;

/**
 * A limit of a player, e.g. the most chunks they may claim, and where it comes from.
 */
public abstract class LimitValue {

    /** A limit this large or larger means no limit. */
    public static final int UNLIMITED = Integer.MAX_VALUE;

    private final int value;

    protected LimitValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Whether the value is known for sure (from the permissions or from storage), so that it may
     * be kept for later.
     */
    public abstract boolean isResolved();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + value + ")";
    }

    /**
     * Read from the player's permissions.
     */
    public static final class Resolved extends LimitValue {

        public Resolved(int value) {
            super(value);
        }

        @Override
        public boolean isResolved() {
            return true;
        }
    }

    /**
     * The player has no permission for this limit; counts as 0.
     */
    public static final class Missing extends LimitValue {

        public Missing() {
            super(0);
        }

        @Override
        public boolean isResolved() {
            return true;
        }
    }

    /**
     * Kept from an earlier lookup.
     */
    public static final class Cached extends LimitValue {

        public Cached(int value) {
            super(value);
        }

        @Override
        public boolean isResolved() {
            return true;
        }
    }

    /**
     * Guessed because the permissions could not be read, e.g. of an offline player without a
     * permission plug-in that serves them.
     */
    public static final class Fallback extends LimitValue {

        public Fallback(int value) {
            super(value);
        }

        @Override
        public boolean isResolved() {
            return false;
        }
    }
}
