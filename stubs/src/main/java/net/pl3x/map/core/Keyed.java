// Stand-in for Pl3xMap's API (net.pl3x.map.core.Keyed): anything Pl3xMap keeps in a registry under
// a string key.
package net.pl3x.map.core;

import org.jetbrains.annotations.NotNull;

public abstract class Keyed {

    private final String key;

    protected Keyed(@NotNull String key) {
        this.key = key;
    }

    @NotNull
    public String getKey() {
        return key;
    }
}
