package me.selsarel.lands.integration.pl3xmap;

import net.pl3x.map.core.markers.layer.SimpleLayer;
import net.pl3x.map.core.world.World;

import org.jetbrains.annotations.NotNull;

/**
 * The layer of one Pl3xMap world that holds the land markers, labelled with the configured layer
 * label.
 */
public class Pl3xLayer extends SimpleLayer {

    public Pl3xLayer(@NotNull Pl3xMapIntegration integration, @NotNull World world) {
        super("lands_" + world.getName(), integration::getLayerLabel);
    }
}
