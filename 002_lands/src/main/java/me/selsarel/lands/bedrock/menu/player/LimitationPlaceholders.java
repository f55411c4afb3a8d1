package me.selsarel.lands.bedrock.menu.player;

import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.util.MessageUtils;

import org.jetbrains.annotations.NotNull;

/**
 * The placeholders of a player's limitations text: how many lands they are in and may own, and
 * how many chunks they add to each land they are trusted in.
 */
public final class LimitationPlaceholders {

    /** In the order of {@link #createReplacements}. */
    public static final String[] keys = {"{lands}", "{max-lands}", "{support-chunks}", "{nations}"};

    private LimitationPlaceholders() {
    }

    /**
     * @param viewer   the player who reads the text
     * @param player   the player whose limitations are shown
     * @param messages the viewer's GUI texts, for "unlimited" limits
     */
    @NotNull
    public static String[] createReplacements(@NotNull AreaFilter viewer, @NotNull LandPlayerBase player, @NotNull GuiLocale messages) {
        return new String[]{
                String.valueOf(player.getLandSet().size()),
                MessageUtils.formatLimit(player.getMaxLands(), messages),
                MessageUtils.formatLimit(player.getSupportClaimsPerLand(), messages),
                String.valueOf(player.getNationSet().size())
        };
    }
}
