// Stand-in for Pl3xMap's API (net.pl3x.map.core.markers.option.Tooltip): the text shown when the
// mouse is over a marker.
package net.pl3x.map.core.markers.option;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Tooltip {

    private String content;

    @Nullable
    public String getContent() {
        return content;
    }

    @NotNull
    public Tooltip setContent(@Nullable String content) {
        this.content = content;
        return this;
    }
}
