// Stand-in for FactionsUUID's API (com.massivecraft.factions.Factions): the store of every
// faction, in memory.
package com.massivecraft.factions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public final class Factions {

    private static final Factions INSTANCE = new Factions();

    private final List<Faction> factions = new CopyOnWriteArrayList<>();

    private Factions() {
    }

    public static Factions getInstance() {
        return INSTANCE;
    }

    @NotNull
    public ArrayList<Faction> getAllFactions() {
        return new ArrayList<>(factions);
    }

    public void addFaction(@NotNull Faction faction) {
        factions.add(faction);
    }
}
