// Stand-in for Pl3xMap's API (net.pl3x.map.core.markers.marker.Marker): something drawn on a layer
// under a key, with its drawing options.
package net.pl3x.map.core.markers.marker;

import java.util.Collection;

import net.pl3x.map.core.Keyed;
import net.pl3x.map.core.markers.Point;
import net.pl3x.map.core.markers.option.Options;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Marker<T extends Marker<T>> extends Keyed {

    private volatile Options options;

    protected Marker(@NotNull String key) {
        super(key);
    }

    /** A polygon made of the closed lines; lines inside others make holes. */
    @NotNull
    public static Polygon polygon(@NotNull String key, @NotNull Collection<Polyline> polylines) {
        return new Polygon(key, polylines);
    }

    /** The registered icon image under the key image, size blocks wide, centred on the point. */
    @NotNull
    public static Icon icon(@NotNull String key, @NotNull Point point, @NotNull String image, double size) {
        return new Icon(key, point, image, size);
    }

    @Nullable
    public Options getOptions() {
        return options;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public T setOptions(@Nullable Options options) {
        this.options = options;
        return (T) this;
    }

    @NotNull
    public T setOptions(@NotNull Options.Builder builder) {
        return setOptions(builder.build());
    }
}
