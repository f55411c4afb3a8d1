package me.selsarel.lands.util;

/**
 * Holds a constant for the rent system documentation link.
 */
public class WikiLinks {

    public static final String RENT_WIKI_URL = "https://docs.example/wiki/Rent-System";
}
