// Stand-in for squaremap's API (xyz.jpenilla.squaremap.api.LayerProvider): a layer of a map world:
// its label, how it shows in the layer controls, and the markers the map draws on it.
package xyz.jpenilla.squaremap.api;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import xyz.jpenilla.squaremap.api.marker.Marker;

public interface LayerProvider {

    @NotNull
    String getLabel();

    /** Whether the layer can be switched on and off in the map's controls. */
    boolean showControls();

    boolean defaultHidden();

    /** The order of the layer in the controls. */
    int layerPriority();

    /** The order in which layers are drawn over each other. */
    int zIndex();

    @NotNull
    Collection<Marker> getMarkers();
}
