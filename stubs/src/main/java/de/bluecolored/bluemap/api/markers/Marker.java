// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.markers.Marker): what every marker has: a
// label and a position in the world.
package de.bluecolored.bluemap.api.markers;

import com.flowpowered.math.vector.Vector3d;

import org.jetbrains.annotations.NotNull;

public abstract class Marker {

    private volatile String label;
    private volatile Vector3d position;

    protected Marker(@NotNull String label, @NotNull Vector3d position) {
        this.label = label;
        this.position = position;
    }

    @NotNull
    public String getLabel() {
        return label;
    }

    public void setLabel(@NotNull String label) {
        this.label = label;
    }

    @NotNull
    public Vector3d getPosition() {
        return position;
    }

    public void setPosition(@NotNull Vector3d position) {
        this.position = position;
    }
}
