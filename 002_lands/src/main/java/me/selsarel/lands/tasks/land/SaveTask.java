/*
 * Gathers the changed lands, land containers, nations, players and wars from the database and
 * writes them through five savers, one per kind. The constructor registers the savers once;
 * collect then fills a shared list with each object whose needsSave holds, keeping each object
 * only once. Each saver's accepts tests by type alone, and its doSave writes the items it holds in
 * one asynchronous call.
 */
package me.selsarel.lands.tasks.land;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.changesaver.ChangeSaver;
import me.selsarel.lands.changesaver.CollectionSaver;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.player.LandPlayerBase;

/**
 * The storage's data listener: every few seconds it collects the lands, nations, land containers,
 * players and wars that changed and writes them in batches, one batch per kind.
 */
public class SaveTask extends ChangeSaver {

    public SaveTask() {
        super();
        // One saver for each kind of object that collect gathers.
        registerSavers(new LandSaver(), new NationSaver(), new ContainerSaver(), new PlayerSaver(), new WarSaver());
    }

    private static LandsDataManager database() {
        return Lands.getPlugin().getDatabase();
    }

    @Override
    public void collect(List<ChangeSaveable> toSave) {
        LandsDataManager database = database();

        // Containers are reached only through their land, so a container is collected only while
        // its land is in getLands.
        for (ClaimedLand land : database.getLands()) {
            addIfNeeded(toSave, land);

            for (LandContainer container : land.getWorldContainers()) {
                addIfNeeded(toSave, container);
            }
        }

        for (NationImpl nation : database.getNations()) {
            addIfNeeded(toSave, nation);
        }

        for (LandPlayerBase player : database.getPlayers()) {
            addIfNeeded(toSave, player);
        }

        // A war that is not ChangeSaveable is never collected.
        for (War war : database.getWars()) {
            if (war instanceof ChangeSaveable) {
                addIfNeeded(toSave, (ChangeSaveable) war);
            }
        }
    }

    private void addIfNeeded(List<ChangeSaveable> toSave, ChangeSaveable saveable) {
        // The contains check keeps an object from being added twice, at a cost that grows with the
        // list's length.
        if (needsSave(saveable) && !toSave.contains(saveable)) {
            toSave.add(saveable);
        }
    }

    private static final class LandSaver extends CollectionSaver<ClaimedLand> {
        @Override
        public boolean accepts(Object object) {
            return object instanceof ClaimedLand;
        }

        @Override
        protected CompletableFuture<Void> doSave() {
            // A zero-length array makes toArray allocate an array of exactly the items' size.
            return database().saveLandsAsync(items.toArray(new ClaimedLand[0]));
        }
    }

    private static final class NationSaver extends CollectionSaver<NationImpl> {
        @Override
        public boolean accepts(Object object) {
            return object instanceof NationImpl;
        }

        @Override
        protected CompletableFuture<Void> doSave() {
            return database().saveNationsAsync(items.toArray(new NationImpl[0]));
        }
    }

    /**
     * Containers are written per world, so one statement covers each world's containers.
     */
    private static final class ContainerSaver extends CollectionSaver<LandContainer> {
        @Override
        public boolean accepts(Object object) {
            return object instanceof LandContainer;
        }

        @Override
        protected CompletableFuture<Void> doSave() {
            // Example: containers c1 and c2 in world A and c3 in world B give two entries, A to
            // [c1, c2] and B to [c3], and so two saveChunksAsync calls.
            Map<LandWorldImpl, Collection<LandContainer>> byWorld = new HashMap<>();

            for (LandContainer container : items) {
                byWorld.computeIfAbsent(container.getWorldInternal(), w -> new ArrayList<>()).add(container);
            }

            LandsDataManager database = database();
            // allOf completes once every world's save has completed, and exceptionally if any of
            // them failed; with no items it is complete at once.
            return CompletableFuture.allOf(byWorld.entrySet().stream()
                    .map(entry -> database.saveChunksAsync(entry.getKey(), entry.getValue()))
                    .toArray(CompletableFuture[]::new));
        }
    }

    private static final class PlayerSaver extends CollectionSaver<LandPlayerBase> {
        @Override
        public boolean accepts(Object object) {
            return object instanceof LandPlayerBase;
        }

        @Override
        protected CompletableFuture<Void> doSave() {
            // The call gets its own list rather than the saver's items.
            return database().savePlayersAsync(new ArrayList<>(items));
        }
    }

    /**
     * Typed as ChangeSaveable, because collect adds wars under that type.
     */
    private static final class WarSaver extends CollectionSaver<ChangeSaveable> {
        @Override
        public boolean accepts(Object object) {
            return object instanceof War;
        }

        @Override
        protected CompletableFuture<Void> doSave() {
            // The cast holds, since accepts lets only War objects in.
            return database().saveWarsAsync(items.stream().map(saveable -> (War) saveable).toArray(War[]::new));
        }
    }
}
