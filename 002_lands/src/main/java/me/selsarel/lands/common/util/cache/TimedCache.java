package me.selsarel.lands.common.util.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A cache whose entries expire a while after they were last used. Expired entries are removed by a
 * clean-up that runs on the server's scheduler while the cache holds entries.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class TimedCache<K, V> {

    private final Plugin plugin;
    private final long expireMillis;
    private final long cleanUpTicks;
    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();
    @Nullable
    private BukkitTask cleanUpTask;

    /**
     * @param expireSeconds how long an entry lives after its last use
     * @param cleanUpMillis how often expired entries are removed
     */
    public TimedCache(@NotNull Plugin plugin, long expireSeconds, long cleanUpMillis) {
        this.plugin = plugin;
        this.expireMillis = expireSeconds * 1000L;
        this.cleanUpTicks = Math.max(1L, cleanUpMillis / 50L);
    }

    @Nullable
    public V get(@NotNull K key) {
        Entry<V> entry = entries.get(key);

        if (entry == null) {
            return null;
        }

        entry.lastUse = System.currentTimeMillis();
        return entry.value;
    }

    public boolean containsKey(@NotNull K key) {
        return entries.containsKey(key);
    }

    public void put(@NotNull K key, @NotNull V value) {
        entries.put(key, new Entry<>(value));
        scheduleCleanUp();
    }

    @Nullable
    public V remove(@NotNull K key) {
        Entry<V> entry = entries.remove(key);
        return entry == null ? null : entry.value;
    }

    public int size() {
        return entries.size();
    }

    public void clear() {
        entries.clear();
    }

    private synchronized void scheduleCleanUp() {
        if (cleanUpTask == null && plugin.isEnabled()) {
            cleanUpTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::runCleanUp, cleanUpTicks, cleanUpTicks);
        }
    }

    private synchronized void runCleanUp() {
        cleanUp();

        // The clean-up stops while the cache is empty; the next put starts it again.
        if (entries.isEmpty() && cleanUpTask != null) {
            cleanUpTask.cancel();
            cleanUpTask = null;
        }
    }

    /**
     * Removes the entries not used within the expiry time. Subclasses may act after it.
     */
    protected void cleanUp() {
        long now = System.currentTimeMillis();
        entries.values().removeIf(entry -> now - entry.lastUse > expireMillis);
    }

    private static final class Entry<V> {

        private final V value;
        private volatile long lastUse = System.currentTimeMillis();

        private Entry(V value) {
            this.value = value;
        }
    }
}
