// Stand-in for Pl3xMap's API (net.pl3x.map.core.world.World): a server world that Pl3xMap renders,
// keyed by its name, with the layers registered on it.
package net.pl3x.map.core.world;

import net.pl3x.map.core.Keyed;
import net.pl3x.map.core.markers.layer.Layer;
import net.pl3x.map.core.registry.Registry;

import org.jetbrains.annotations.NotNull;

public class World extends Keyed {

    private final Registry<Layer> layerRegistry = new Registry<>();

    public World(@NotNull String name) {
        super(name);
    }

    @NotNull
    public String getName() {
        return getKey();
    }

    @NotNull
    public Registry<Layer> getLayerRegistry() {
        return layerRegistry;
    }
}
