// Stand-in for the Bukkit server API (org.bukkit.entity.Fish): a fish mob.
package org.bukkit.entity;

public interface Fish extends LivingEntity {
}
