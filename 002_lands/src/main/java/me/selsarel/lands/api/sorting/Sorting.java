package me.selsarel.lands.api.sorting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.selsarel.lands.api.player.LandPlayer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A way of ranking the targets of a sorting context, e.g. lands by balance. It keeps the targets in
 * the order it last sorted them, best first; positions count from 1.
 */
public abstract class Sorting<T> implements Comparator<T> {

    protected final SortingContext<T> sortingContext;
    protected final String id;
    private volatile List<T> sorted = Collections.emptyList();

    protected Sorting(@NotNull SortingContext<T> sortingContext, @NotNull String id) {
        this.sortingContext = sortingContext;
        this.id = id;
    }

    public @NotNull String getId() {
        return id;
    }

    public @NotNull SortingContext<T> getSortingContext() {
        return sortingContext;
    }

    /**
     * @deprecated the name in the default language; use {@link #getDisplayName(LandPlayer)}
     */
    @Deprecated
    public abstract @NotNull String getDisplayName();

    public abstract @NotNull String getDisplayName(@Nullable LandPlayer player);

    public abstract @NotNull String getEmoji();

    /**
     * The keys of the placeholders this sorting fills in menus.
     */
    public abstract String[] getPlaceholders();

    public abstract @NotNull String parseHologramLine(int pos, T entry);

    public abstract @NotNull String[] parseSignLines(int pos, T entry);

    /**
     * Placeholder keys in the first array, their values in the second.
     */
    protected abstract @NotNull String[][] getGUIPlaceholders(int pos, T entry);

    /**
     * Sorts the context's targets anew.
     */
    public void sort() {
        List<T> list = new ArrayList<>(sortingContext.getTargets());
        list.sort(this);
        this.sorted = list;
    }

    /**
     * The targets as last sorted, best first.
     */
    public @NotNull List<T> get() {
        return Collections.unmodifiableList(sorted);
    }

    /**
     * The target at the position (1 is the best), or null if there is none.
     */
    public @Nullable T get(int position) {
        List<T> list = sorted;
        return position < 1 || position > list.size() ? null : list.get(position - 1);
    }

    /**
     * Takes the target out of the ranking until the next sort.
     */
    public void remove(T value) {
        List<T> list = new ArrayList<>(sorted);
        if (list.remove(value)) {
            this.sorted = list;
        }
    }

    /**
     * Puts the new target in the old one's place until the next sort.
     */
    public void replace(T oldValue, T newValue) {
        List<T> list = new ArrayList<>(sorted);
        int index = list.indexOf(oldValue);
        if (index != -1) {
            list.set(index, newValue);
            this.sorted = list;
        }
    }

    /**
     * The hologram line for the position, or null if no target holds it.
     */
    public @Nullable String handleParseHologramLine(int pos) {
        T entry = get(pos);
        return entry == null ? null : parseHologramLine(pos, entry);
    }

    /**
     * The sign lines for the position, or null if no target holds it.
     */
    public @Nullable String[] handleParseSignLines(int pos) {
        T entry = get(pos);
        return entry == null ? null : parseSignLines(pos, entry);
    }

    /**
     * The menu placeholders of the target at the position.
     */
    public @NotNull String[][] handleParseMenuItem(int pos, T entry) {
        return getGUIPlaceholders(pos, entry);
    }
}
