// Stand-in for squaremap's API (xyz.jpenilla.squaremap.api.Registry): values by key, such as the
// layers of a map world or the icon images.
package xyz.jpenilla.squaremap.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class Registry<T> {

    private final Map<Key, T> entries = new ConcurrentHashMap<>();

    /** Adds the value; a key can be registered once, so a second one throws. */
    public void register(@NotNull Key key, @NotNull T value) {
        if (entries.putIfAbsent(key, value) != null) {
            throw new IllegalArgumentException("Already registered: " + key);
        }
    }

    public void unregister(@NotNull Key key) {
        if (entries.remove(key) == null) {
            throw new IllegalArgumentException("Not registered: " + key);
        }
    }

    public boolean hasEntry(@NotNull Key key) {
        return entries.containsKey(key);
    }

    @NotNull
    public T get(@NotNull Key key) {
        T value = entries.get(key);
        if (value == null) {
            throw new NoSuchElementException("Not registered: " + key);
        }

        return value;
    }

    /** A snapshot of the entries. */
    @NotNull
    public Map<Key, T> entries() {
        return new LinkedHashMap<>(entries);
    }
}
