package me.selsarel.lands.framework.database.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A thread-safe map whose entries are dropped a fixed number of seconds after they were put.
 * Expired entries are removed when they are read and by a sweep that runs every time a put finds
 * the last sweep older than the expiry time.
 */
public class ExpiringCache<K, V> {

    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();
    private final long expiryMillis;
    private volatile long lastSweep = System.currentTimeMillis();

    public ExpiringCache(@NotNull Plugin plugin, long expirySeconds) {
        this.expiryMillis = TimeUnit.SECONDS.toMillis(expirySeconds);
    }

    @Nullable
    public V get(@NotNull K key) {
        Entry<V> entry = entries.get(key);

        if (entry == null) {
            return null;
        }

        if (entry.isExpired(System.currentTimeMillis())) {
            entries.remove(key, entry);
            return null;
        }

        return entry.value;
    }

    public void put(@NotNull K key, @Nullable V value) {
        long now = System.currentTimeMillis();

        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, new Entry<>(value, now + expiryMillis));
        }

        if (now - lastSweep > expiryMillis) {
            lastSweep = now;
            entries.entrySet().removeIf(e -> e.getValue().isExpired(now));
        }
    }

    public void remove(@NotNull K key) {
        entries.remove(key);
    }

    public void clear() {
        entries.clear();
    }

    public int size() {
        return entries.size();
    }

    private static final class Entry<V> {
        private final V value;
        private final long expiresAt;

        private Entry(V value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

        private boolean isExpired(long now) {
            return now >= expiresAt;
        }
    }
}
