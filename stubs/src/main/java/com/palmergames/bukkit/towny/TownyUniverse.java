// Stand-in for Towny's API (com.palmergames.bukkit.towny.TownyUniverse): the store of every town
// and nation, kept in memory.
package com.palmergames.bukkit.towny;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Town;

import org.jetbrains.annotations.NotNull;

public final class TownyUniverse {

    private static final TownyUniverse INSTANCE = new TownyUniverse();

    private final List<Town> towns = new CopyOnWriteArrayList<>();
    private final List<Nation> nations = new CopyOnWriteArrayList<>();

    private TownyUniverse() {
    }

    public static TownyUniverse getInstance() {
        return INSTANCE;
    }

    @NotNull
    public Collection<Town> getTowns() {
        return new ArrayList<>(towns);
    }

    @NotNull
    public Collection<Nation> getNations() {
        return new ArrayList<>(nations);
    }

    /**
     * Registering a town twice lists it twice in this stub, while Towny itself rejects a taken
     * name with an AlreadyRegisteredException.
     */
    public void registerTown(@NotNull Town town) {
        towns.add(town);
    }

    public void registerNation(@NotNull Nation nation) {
        nations.add(nation);
    }
}
