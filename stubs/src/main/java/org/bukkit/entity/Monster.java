// Stand-in for the Bukkit server API (org.bukkit.entity.Monster): a hostile mob.
package org.bukkit.entity;

public interface Monster extends LivingEntity {
}
