// Stand-in for the Bukkit server API (org.bukkit.entity.Firework): a firework rocket in flight.
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;
import org.jetbrains.annotations.NotNull;

public interface Firework extends Entity {
    /** A copy of the rocket's meta; setFireworkMeta applies a changed one. */
    @NotNull FireworkMeta getFireworkMeta();

    void setFireworkMeta(@NotNull FireworkMeta meta);
}
