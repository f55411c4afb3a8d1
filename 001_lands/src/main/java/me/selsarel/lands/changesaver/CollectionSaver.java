/*
 * Gathers one batch of saveables of a kind and writes them through the subclass's doSave. On
 * success each item gets its change-save time set; on success or failure the batch is cleared.
 */
package me.selsarel.lands.changesaver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;

public abstract class CollectionSaver<T extends ChangeSaveable> {

    protected final Collection<T> items = new ArrayList<>();

    public final void add(ChangeSaveable item) {
        // The cast is unchecked, so callers check accepts first, as ChangeSaver.distribute does.
        this.items.add((T) item);
    }

    public abstract boolean accepts(Object object);

    public final int size() {
        return items.size();
    }

    protected final void clear() {
        items.clear();
    }

    public final CompletableFuture<Void> save() {
        // An empty batch returns a completed future without calling doSave.
        if (items.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        LandsLogger.debug("ChangeSaver", "Saving " + items.size() + " objects of type: " + items.iterator().next().toString() + " (Sample entry)");
        return this.doSave().
                thenRun(() -> {
                    // Save times are set only after doSave completes normally.
                    items.forEach(ChangeSaveable::setChangeSaveTime);
                    clear();
                }).
                exceptionally(throwable -> {
                    LandsLogger.logException("Failed to save collection", throwable);
                    clear();
                    return null;
                });
    }

    protected abstract CompletableFuture<Void> doSave();
}
