// Stand-in for the Bukkit server API (org.bukkit.persistence.PersistentDataContainer): plug-in data under namespaced keys.
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PersistentDataContainer {
    <T, Z> void set(@NotNull NamespacedKey key, @NotNull PersistentDataType<T, Z> type, @NotNull Z value);

    /** Whether a value of the type's primitive type is kept under the key. */
    <T, Z> boolean has(@NotNull NamespacedKey key, @NotNull PersistentDataType<T, Z> type);

    boolean has(@NotNull NamespacedKey key);

    /** The value, or null when there is none; a value of another primitive type is an error. */
    <T, Z> @Nullable Z get(@NotNull NamespacedKey key, @NotNull PersistentDataType<T, Z> type);

    <T, Z> @NotNull Z getOrDefault(@NotNull NamespacedKey key, @NotNull PersistentDataType<T, Z> type, @NotNull Z defaultValue);

    void remove(@NotNull NamespacedKey key);

    @NotNull Set<NamespacedKey> getKeys();

    boolean isEmpty();
}
