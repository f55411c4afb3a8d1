// Stand-in for Pl3xMap's API (net.pl3x.map.core.markers.option.Popup): the text shown when a marker
// is clicked.
package net.pl3x.map.core.markers.option;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Popup {

    private String content;

    @Nullable
    public String getContent() {
        return content;
    }

    @NotNull
    public Popup setContent(@Nullable String content) {
        this.content = content;
        return this;
    }
}
