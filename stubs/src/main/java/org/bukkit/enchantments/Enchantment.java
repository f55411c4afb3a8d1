// Stand-in for the Bukkit server API (org.bukkit.enchantments.Enchantment): an enchantment, known by its key.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;

public abstract class Enchantment {
    private final NamespacedKey key;

    protected Enchantment(@NotNull NamespacedKey key) {
        this.key = key;
    }

    public @NotNull NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
