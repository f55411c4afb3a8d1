// Stand-in for the Bukkit server API (org.bukkit.Raid): a raid on a village.
package org.bukkit;

import org.jetbrains.annotations.NotNull;

public interface Raid {
    /** Where the raid is centred. */
    @NotNull Location getLocation();
}
