// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.BlueMapWorld): a server world as BlueMap
// renders it, with the maps made of it.
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public class BlueMapWorld {

    private final String id;
    private final UUID worldUid;
    private final List<BlueMapMap> maps = new CopyOnWriteArrayList<>();

    public BlueMapWorld(@NotNull String id, @NotNull UUID worldUid) {
        this.id = id;
        this.worldUid = worldUid;
    }

    @NotNull
    public String getId() {
        return id;
    }

    /** The UUID of the server world. */
    @NotNull
    public UUID getWorldUid() {
        return worldUid;
    }

    @NotNull
    public Collection<BlueMapMap> getMaps() {
        return new ArrayList<>(maps);
    }

    /** Adds a map of this world. */
    @NotNull
    public BlueMapMap addMap(@NotNull String mapId) {
        BlueMapMap map = new BlueMapMap(mapId, this);
        maps.add(map);
        return map;
    }
}
