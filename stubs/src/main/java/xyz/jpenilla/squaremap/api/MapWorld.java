// Stand-in for squaremap's API (xyz.jpenilla.squaremap.api.MapWorld): a server world that squaremap
// renders, with the layers registered on it.
package xyz.jpenilla.squaremap.api;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

public class MapWorld {

    private final World world;
    private final Registry<LayerProvider> layerRegistry = new Registry<>();

    public MapWorld(@NotNull World world) {
        this.world = world;
    }

    @NotNull
    public Registry<LayerProvider> layerRegistry() {
        return layerRegistry;
    }

    @NotNull
    World world() {
        return world;
    }
}
