// Stand-in for Towny's API (com.palmergames.bukkit.towny.object.Nation): a group of towns led by
// its capital town.
package com.palmergames.bukkit.towny.object;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public class Nation {

    private final String name;
    private final Town capital;
    private final List<Town> towns = new CopyOnWriteArrayList<>();

    /** A nation whose first town is its capital. */
    public Nation(@NotNull String name, @NotNull Town capital) {
        this.name = name;
        this.capital = capital;
        this.towns.add(capital);
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public Town getCapital() {
        return capital;
    }

    /** Every town of the nation, the capital included. */
    @NotNull
    public List<Town> getTowns() {
        return new ArrayList<>(towns);
    }

    public void addTown(@NotNull Town town) {
        if (!towns.contains(town)) {
            towns.add(town);
        }
    }
}
