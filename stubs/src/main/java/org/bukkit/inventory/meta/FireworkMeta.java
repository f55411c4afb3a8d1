// Stand-in for the Bukkit server API (org.bukkit.inventory.meta.FireworkMeta): the effects and power of a firework rocket.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.FireworkEffect;
import org.jetbrains.annotations.NotNull;

public interface FireworkMeta extends ItemMeta {
    void addEffect(@NotNull FireworkEffect effect);

    @NotNull List<FireworkEffect> getEffects();

    int getPower();

    /** 0..127: how long the rocket flies before it bursts. */
    void setPower(int power);

    @Override
    @NotNull FireworkMeta clone();
}
