// Stand-in for the Bukkit server API (org.bukkit.entity.EntityType).
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ARMOR_STAND, FALLING_BLOCK, FIREWORK, MINECART_HOPPER, MINECART_TNT, PRIMED_TNT, PHANTOM, SNOWMAN,
    VILLAGER, WITHER, WITHER_SKULL, ZOMBIE_VILLAGER, DROPPED_ITEM, COW, ZOMBIE, CREEPER
}
