package me.selsarel.lands.gui.menu.levels.effects;

import me.selsarel.lands.common.util.ConfigUtil;

import org.apache.commons.lang.WordUtils;
import org.bukkit.potion.PotionEffect;
import org.jetbrains.annotations.NotNull;

/**
 * Potion effects written for menus.
 */
public final class PotionEffectText {

    private PotionEffectText() {
    }

    /**
     * The effect's name and level, e.g. "Fast Digging II".
     */
    @NotNull
    public static String format(@NotNull PotionEffect effect) {
        String name = WordUtils.capitalizeFully(effect.getType().getName().replace('_', ' '));
        return name + " " + ConfigUtil.toRoman(effect.getAmplifier() + 1);
    }
}
