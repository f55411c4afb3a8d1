// Stand-in for the Bukkit server API (org.bukkit.scoreboard.Scoreboard): teams of entries (player names).
package org.bukkit.scoreboard;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Scoreboard {
    /** A new team; the name must not be taken on this scoreboard. */
    @NotNull Team registerNewTeam(@NotNull String name);

    @Nullable Team getTeam(@NotNull String name);

    @NotNull Set<Team> getTeams();

    /** The team of an entry, or null. */
    @Nullable Team getEntryTeam(@NotNull String entry);
}
