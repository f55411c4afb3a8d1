// Stand-in for Pl3xMap's API (net.pl3x.map.core.registry.Registry): keyed values (worlds, layers,
// icons, players), each under its own key, in the order they were registered.
package net.pl3x.map.core.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.pl3x.map.core.Keyed;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Registry<T extends Keyed> implements Iterable<T> {

    private final Map<String, T> entries = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Adds the value under its key; a key can be registered once, so a second one throws. */
    @NotNull
    public T register(@NotNull T value) {
        synchronized (entries) {
            if (entries.containsKey(value.getKey())) {
                throw new IllegalArgumentException("Already registered: " + value.getKey());
            }

            entries.put(value.getKey(), value);
            return value;
        }
    }

    @Nullable
    public T unregister(@NotNull String key) {
        return entries.remove(key);
    }

    @Nullable
    public T get(@NotNull String key) {
        return entries.get(key);
    }

    public boolean has(@NotNull String key) {
        return entries.containsKey(key);
    }

    /** A snapshot of the values. */
    @NotNull
    public Collection<T> values() {
        synchronized (entries) {
            return new ArrayList<>(entries.values());
        }
    }

    @NotNull
    @Override
    public Iterator<T> iterator() {
        return values().iterator();
    }
}
