// Stand-in for the Bukkit server API (org.bukkit.entity.Ghast).
package org.bukkit.entity;

public interface Ghast extends LivingEntity {
}
