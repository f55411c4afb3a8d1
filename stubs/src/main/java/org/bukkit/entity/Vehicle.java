// Stand-in for the Bukkit server API (org.bukkit.entity.Vehicle): an entity others can ride.
package org.bukkit.entity;

public interface Vehicle extends Entity {
}
