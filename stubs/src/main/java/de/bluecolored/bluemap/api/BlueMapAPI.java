// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.BlueMapAPI): the running BlueMap with its
// worlds and maps. Other plug-ins get it when it is enabled, through getInstance() or onEnable.
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

public class BlueMapAPI {

    private static volatile BlueMapAPI instance;
    private static final List<Consumer<BlueMapAPI>> ENABLE_LISTENERS = new CopyOnWriteArrayList<>();

    private final List<BlueMapWorld> worlds;

    public BlueMapAPI(@NotNull Collection<BlueMapWorld> worlds) {
        this.worlds = new ArrayList<>(worlds);
    }

    /** The enabled API, empty while BlueMap is not enabled. */
    @NotNull
    public static Optional<BlueMapAPI> getInstance() {
        return Optional.ofNullable(instance);
    }

    /** Runs the listener each time BlueMap is enabled, and at once when it already is. */
    public static void onEnable(@NotNull Consumer<BlueMapAPI> listener) {
        ENABLE_LISTENERS.add(listener);

        BlueMapAPI api = instance;
        if (api != null) {
            listener.accept(api);
        }
    }

    /** Makes the API enabled and tells the listeners of onEnable. */
    public static void registerInstance(@NotNull BlueMapAPI api) {
        instance = api;

        for (Consumer<BlueMapAPI> listener : ENABLE_LISTENERS) {
            listener.accept(api);
        }
    }

    @NotNull
    public Collection<BlueMapWorld> getWorlds() {
        return new ArrayList<>(worlds);
    }

    /** Every map of every world. */
    @NotNull
    public Collection<BlueMapMap> getMaps() {
        List<BlueMapMap> maps = new ArrayList<>();
        worlds.forEach(world -> maps.addAll(world.getMaps()));
        return maps;
    }

    @NotNull
    public Optional<BlueMapMap> getMap(@NotNull String id) {
        return getMaps().stream().filter(map -> map.getId().equals(id)).findFirst();
    }

    /** The BlueMap world for a server world, a world UUID or a BlueMap world id. */
    @NotNull
    public Optional<BlueMapWorld> getWorld(@NotNull Object world) {
        if (world instanceof World) {
            world = ((World) world).getUID();
        }

        for (BlueMapWorld blueWorld : worlds) {
            if (world instanceof UUID ? world.equals(blueWorld.getWorldUid()) : blueWorld.getId().equals(world)) {
                return Optional.of(blueWorld);
            }
        }

        return Optional.empty();
    }
}
