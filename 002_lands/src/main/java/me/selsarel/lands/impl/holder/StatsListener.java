package me.selsarel.lands.impl.holder;

import org.jetbrains.annotations.NotNull;

/**
 * Told when the displayed stats of a holder (its signs, holograms and heads) have to be redrawn.
 */
public interface StatsListener<T> {

    void onUpdate(@NotNull T holder, @NotNull Update type);

    /**
     * What to redraw.
     */
    enum Update {
        /**
         * Everything shown about the holder.
         */
        ALL;

        /**
         * Whether the update also covers what the holder's members show (e.g. a nation's lands).
         */
        public boolean includesMembers() {
            return this == ALL;
        }
    }
}
