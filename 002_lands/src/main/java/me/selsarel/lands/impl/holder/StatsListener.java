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
        ALL
    }
}
