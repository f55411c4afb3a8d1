package me.selsarel.lands.util;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Holds a constant for the rent system documentation link.
 */
public class WikiLinks {

    public static final String RENT_WIKI_URL = "https://docs.example/wiki/Rent-System";

    /**
     * Where players and admins get help.
     */
    public static final String DISCORD = "https://docs.example/discord";

    private static final String WIKI_URL = "https://docs.example/wiki/";

    /**
     * The link to a page of the plug-in's wiki, e.g. "Installation".
     *
     * @param plugin the plug-in the page is about; all its pages are in the one wiki
     */
    @NotNull
    public static String getWikiUrl(@NotNull Plugin plugin, @NotNull String page) {
        return WIKI_URL + page;
    }
}
