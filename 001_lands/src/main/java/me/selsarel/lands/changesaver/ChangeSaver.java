/*
 * Saves changed objects in batches on a schedule. Every 5 seconds run passes work to a one-thread
 * save executor. There it copies the queued saveables and lets the subclass's collect add more. It
 * drops objects that no longer exist, trims the batch to maxBatch, then hands each object to the
 * first registered CollectionSaver that accepts it and calls save on each. queue and dequeue
 * change saveables on that same executor, so on these paths the list is only touched by one thread
 * at a time.
 */
package me.selsarel.lands.changesaver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.tasks.ScheduledTask;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;

public abstract class ChangeSaver extends ScheduledTask {

    /**
     * 5000 ms is used as both the first delay and the period, and doubled to 10 s as the idle time
     * before the save thread ends.
     */
    private static final int DEFAULT_DELAY = 5 * 1000; // 5sec

    private final int maxBatch;
    private final int minSaveAge;
    public Collection<ChangeSaveable> saveables = new ArrayList<>();
    protected final List<CollectionSaver<?>> collectionSavers = new ArrayList<>();

    protected final void registerSavers(CollectionSaver<?>... collectionSavers) {
        this.collectionSavers.addAll(Arrays.asList(collectionSavers));
    }

    public Executor getExecutor() {
        return this.executor;
    }

    private final Executor executor = newSaveExecutor();

    private static Executor newSaveExecutor() {
        // One thread with an unbounded queue runs submitted jobs one at a time in submit order.
        // Core timeout lets the thread end after 10 s idle; the next submit creates a new one.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, DEFAULT_DELAY * 2L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    public ChangeSaver() {
        // Defaults: maxBatch 10 and minSaveAge 300.
        this(10, 300);
    }

    public final void queue(ChangeSaveable saveable) {
        CompletableFuture.runAsync(() -> {
            // The contains check keeps an object from being queued twice.
            if (!saveables.contains(saveable)) {
                saveables.add(saveable);
            }
        }, executor).exceptionally((throwable) -> {
            LandsLogger.logException("Failed to add to save.", throwable);
            return null;
        });
    }

    public final void dequeue(ChangeSaveable saveable) {
        CompletableFuture.runAsync(() -> saveables.remove(saveable), executor).exceptionally((throwable) -> {
            LandsLogger.logException("Failed to remove from to save.", throwable);
            return null;
        });
    }

    public ChangeSaver(int maxBatch, int minSaveAge) {
        super(DEFAULT_DELAY, DEFAULT_DELAY);

        this.maxBatch = maxBatch;
        this.minSaveAge = minSaveAge;
        // The first run comes after 5000 ms; a subclass constructor body runs only after start
        // returns, so registerSavers there happens before the first run.
        this.start();
    }

    public abstract void collect(List<ChangeSaveable> toSave);

    /**
     * Each value goes to the first saver, in registration order, whose accepts returns true; a
     * value no saver accepts is not saved.
     */
    protected final void distribute(List<ChangeSaveable> toSave) {
        for (ChangeSaveable value : toSave) {
            for (CollectionSaver<?> saver : this.collectionSavers) {
                if (saver.accepts(value)) {
                    saver.add(value);
                    break;
                }
            }
        }
    }

    private void saveBatch(List<ChangeSaveable> toSave) {
        if (toSave.isEmpty()) {
            return;
        }

        LandsLogger.debug("ChangeSaver", "Got " + toSave.size() + " objects to save.");
        // Objects whose exists() is false are removed from this batch and also dequeued from
        // saveables.
        toSave.removeIf(changeSaveable -> {
            if (!changeSaveable.exists()) {
                this.dequeue(changeSaveable);
                return true;
            }
            return false;
        });

        LandsLogger.debug("ChangeSaver", "After filtering: " + toSave.size() + " Max: " + maxBatch);

        // re-check
        if (toSave.isEmpty()) {
            return;
        }

        // batching
        if (toSave.size() > maxBatch) {
            toSave.sort(ChangeSaveable::compareToSave);
            toSave = toSave.subList(0, maxBatch);
        }

        // reset
        this.collectionSavers.forEach(CollectionSaver::clear);
        this.distribute(toSave);

        // save
        int amount = 0;
        for (CollectionSaver<?> saver : this.collectionSavers) {
            saver.save();
            amount += saver.size();
        }

        // The sizes summed after save are compared with the batch size; a mismatch is logged, not
        // thrown.
        if (amount != toSave.size()) {
            LandsLogger.logException("Collection saver amount out of sync", new IllegalStateException());
        }
    }

    /**
     * Lets run skip a tick while the previous pass is still pending; it is set back to true on
     * success, on failure and by thenRun.
     */
    private boolean running = true;

    @Override
    public void run() {
        if (!running) {
            return;
        } else {
            running = false;
        }

        CompletableFuture.runAsync(() -> {
            // If the plugin is disabled the pass does nothing; thenRun still resets running.
            if (!LandsLogger.getInstance().getPlugin().isEnabled()) {
                return;
            }

            List<ChangeSaveable> toSave = new ArrayList<>(this.saveables);

            // collect
            if (toSave.size() < this.maxBatch) {
                try {
                    this.collect(toSave);
                } catch (Throwable throwable) {
                    this.handleError(throwable, "Failed to collect saveables.");
                }
            }

            this.saveBatch(toSave);
            running = true;

        }, this.executor).exceptionally((throwable) -> {
            this.handleError(throwable, "Failed to run change saver.");
            running = true;
            return null;

        }).thenRun(() -> running = true);
    }

    protected boolean needsSave(ChangeSaveable saveable) {
        // Only changed objects whose last save is at least minSaveAge old, as measured by
        // TimeFormatter.elapsedSince.
        return saveable.hasSaveChange() && TimeFormatter.elapsedSince(saveable.getLastChangeSave()) >= this.minSaveAge;
    }

    /**
     * Keeps objects that have changes or force a save on shutdown; if filtering throws, the whole
     * collection is returned.
     */
    public static <T extends ChangeSaveable> Collection<T> filterForShutdown(Collection<T> collection) {
        try {
            return collection.stream().filter(changeSaveable -> changeSaveable.hasSaveChange() || changeSaveable.forceSaveOnShutdown()).collect(Collectors.toList());
        } catch (Throwable e) {
            LandsLogger.logException("Failed to filter saveables for close save", e);
            return collection;
        }
    }
}
