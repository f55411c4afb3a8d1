// Stand-in for RedProtect's API (br.net.fabiozumbi12.RedProtect.Bukkit.PlayerRegion): a player
// listed on a region, by UUID (kept as text) and name.
package br.net.fabiozumbi12.RedProtect.Bukkit;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class PlayerRegion {

    private final String uuid;
    private final String name;

    public PlayerRegion(@NotNull String uuid, @NotNull String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /** The player's UUID as text; for players RedProtect knows by name only, their name. */
    @NotNull
    public String getUUID() {
        return uuid;
    }

    @NotNull
    public String getPlayerName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlayerRegion && ((PlayerRegion) o).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }
}
