// Stand-in for GriefPrevention's API (me.ryanhamshire.GriefPrevention.GriefPrevention): the
// plug-in's single instance and its claim store.
package me.ryanhamshire.GriefPrevention;

public class GriefPrevention {

    public static GriefPrevention instance = new GriefPrevention();

    public DataStore dataStore = new DataStore();
}
