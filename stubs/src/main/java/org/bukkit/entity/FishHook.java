// Stand-in for the Bukkit server API (org.bukkit.entity.FishHook): the hook of a fishing rod.
package org.bukkit.entity;

public interface FishHook extends Projectile {
}
