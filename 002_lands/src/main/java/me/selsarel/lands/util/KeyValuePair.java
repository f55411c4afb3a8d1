/*
 * Immutable pair with a required key and an optional value, equal to another pair when both parts
 * match.
 */
package me.selsarel.lands.util;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class KeyValuePair<K, V> {
    private final K key;
    private final V value;

    public KeyValuePair(@NotNull K key, V value) {
        this.key = Objects.requireNonNull(key, "key required");
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof KeyValuePair)  {
            KeyValuePair<?, ?> other = (KeyValuePair<?, ?>) o;
            // other.key can be dereferenced because the constructor rejects null keys, while
            // values go through Objects.equals since they may be null.
            return other.key.equals(key) && Objects.equals(other.value, value);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @NotNull
    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
