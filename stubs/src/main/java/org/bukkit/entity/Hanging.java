// Stand-in for the Bukkit server API (org.bukkit.entity.Hanging): paintings, item frames and the like.
package org.bukkit.entity;

public interface Hanging extends Entity {
}
