// Stand-in for Towny's API (com.palmergames.bukkit.towny.TownyAPI): the entry point other plug-ins
// use to reach Towny. The towns and nations themselves are in TownyUniverse.
package com.palmergames.bukkit.towny;

public final class TownyAPI {

    private static final TownyAPI INSTANCE = new TownyAPI();

    private TownyAPI() {
    }

    public static TownyAPI getInstance() {
        return INSTANCE;
    }
}
