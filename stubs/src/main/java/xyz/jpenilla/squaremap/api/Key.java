// Stand-in for squaremap's API (xyz.jpenilla.squaremap.api.Key): a string key of a layer, marker
// or icon; keys with the same string are equal.
package xyz.jpenilla.squaremap.api;

import org.jetbrains.annotations.NotNull;

public final class Key {

    private final String key;

    private Key(@NotNull String key) {
        this.key = key;
    }

    @NotNull
    public static Key of(@NotNull String key) {
        return new Key(key);
    }

    @NotNull
    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key && ((Key) o).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
