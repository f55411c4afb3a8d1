// Stand-in for FactionsUUID's API (com.massivecraft.factions.FPlayer): a player as Factions knows
// them; the id is the player's UUID as a string.
package com.massivecraft.factions;

import org.jetbrains.annotations.NotNull;

public class FPlayer {

    private final String id;

    public FPlayer(@NotNull String id) {
        this.id = id;
    }

    @NotNull
    public String getId() {
        return id;
    }
}
