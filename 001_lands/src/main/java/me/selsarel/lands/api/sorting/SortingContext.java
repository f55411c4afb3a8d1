/*
 * Declares a context that registers Sorting strategies for a list of T targets, finds one by id,
 * and returns the next sorting from the current one, which may be null.
 */
package me.selsarel.lands.api.sorting;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SortingContext<T> {

    void addSorting(@NotNull Sorting<T> sorting) throws IllegalStateException;

    @NotNull String getId();

    @NotNull List<T> getTargets();

    @NotNull Sorting<T> getNext(@Nullable Sorting<T> currentSorting);

    @NotNull Collection<Sorting<T>> getSortings();

    /**
     * The sorting with this id, or null.
     */
    @Nullable Sorting<T> getSortingModeById(@NotNull String id);
}
