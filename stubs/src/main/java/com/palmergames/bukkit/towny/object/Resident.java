// Stand-in for Towny's API (com.palmergames.bukkit.towny.object.Resident): a player known to Towny.
package com.palmergames.bukkit.towny.object;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class Resident {

    private final String name;
    private final UUID uuid;

    public Resident(@NotNull String name, @NotNull UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public UUID getUUID() {
        return uuid;
    }
}
