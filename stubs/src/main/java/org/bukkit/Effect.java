// Stand-in for the Bukkit server API (org.bukkit.Effect): visual effects played at a location.
package org.bukkit;

public enum Effect {
    MOBSPAWNER_FLAMES
}
