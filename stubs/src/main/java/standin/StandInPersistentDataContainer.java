// Stand-in server (for the Bukkit server API): plug-in data of an item, entity or chunk, kept in a map.
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StandInPersistentDataContainer implements PersistentDataContainer, PersistentDataAdapterContext {
    /** Values in their primitive form. */
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public synchronized <T, Z> void set(@NotNull NamespacedKey key, @NotNull PersistentDataType<T, Z> type, @NotNull Z value) {
        values.put(key, Objects.requireNonNull(type.toPrimitive(value, this), "primitive value"));
    }

    @Override
    public synchronized <T, Z> boolean has(@NotNull NamespacedKey key, @NotNull PersistentDataType<T, Z> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public synchronized boolean has(@NotNull NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public synchronized <T, Z> @Nullable Z get(@NotNull NamespacedKey key, @NotNull PersistentDataType<T, Z> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The value under " + key + " is a " + value.getClass().getSimpleName() + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(value), this);
    }

    @Override
    public <T, Z> @NotNull Z getOrDefault(@NotNull NamespacedKey key, @NotNull PersistentDataType<T, Z> type, @NotNull Z defaultValue) {
        Z value = get(key, type);
        return value != null ? value : defaultValue;
    }

    @Override
    public synchronized void remove(@NotNull NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public synchronized @NotNull Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    @Override
    public synchronized boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public @NotNull PersistentDataContainer newPersistentDataContainer() {
        return new StandInPersistentDataContainer();
    }

    /** A copy, for cloned items. */
    public synchronized @NotNull StandInPersistentDataContainer copy() {
        StandInPersistentDataContainer copy = new StandInPersistentDataContainer();
        // Values are shared, not copied, so an array or nested container under a key is the same
        // object in both, whereas Bukkit copies the stored data.
        copy.values.putAll(values);
        return copy;
    }

    /** Key → {"type": byte|int|string, "value": ...}, so the type survives text that loses it. */
    public synchronized @NotNull Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            // Only Byte and Integer keep their type; any other primitive (a Long, double, array or
            // nested container) is written as its string and comes back from deserialize as a
            // String, whereas Bukkit's stored form keeps every primitive type.
            entry.put("type", value instanceof Byte ? "byte" : value instanceof Integer ? "int" : "string");
            entry.put("value", value instanceof Byte || value instanceof Integer ? value : String.valueOf(value));
            result.put(key.toString(), entry);
        });
        return result;
    }

    /** Takes the values of a map that serialize made. */
    public synchronized void deserialize(@NotNull Map<String, Object> map) {
        map.forEach((key, entry) -> {
            if (!(entry instanceof Map)) {
                return;
            }
            Map<?, ?> typed = (Map<?, ?>) entry;
            Object value = typed.get("value");
            int colon = key.indexOf(':');
            NamespacedKey namespacedKey = new NamespacedKey(key.substring(0, colon), key.substring(colon + 1));
            switch (String.valueOf(typed.get("type"))) {
                case "byte":
                    values.put(namespacedKey, ((Number) value).byteValue());
                    break;
                case "int":
                    values.put(namespacedKey, ((Number) value).intValue());
                    break;
                default:
                    values.put(namespacedKey, String.valueOf(value));
                    break;
            }
        });
    }

    @Override
    public synchronized boolean equals(Object o) {
        return o instanceof StandInPersistentDataContainer && ((StandInPersistentDataContainer) o).snapshot().equals(values);
    }

    private synchronized Map<NamespacedKey, Object> snapshot() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public synchronized int hashCode() {
        return values.hashCode();
    }

    @Override
    public synchronized String toString() {
        return values.toString();
    }
}
