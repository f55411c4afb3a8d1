/*
 * Immutable pair of a Bukkit enchantment and an integer level, both set once by the constructor.
 */
package me.selsarel.lands.enchant;

import org.bukkit.enchantments.Enchantment;

public class EnchantmentLevel {
    public final Enchantment enchantment;
    public final int level;

    public EnchantmentLevel(Enchantment enchantment, int level) {
        this.enchantment = enchantment;
        this.level = level;
    }
}
