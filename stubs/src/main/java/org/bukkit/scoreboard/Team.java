// Stand-in for the Bukkit server API (org.bukkit.scoreboard.Team): entries shown with a prefix and colour.
package org.bukkit.scoreboard;

import java.util.Set;

import org.bukkit.ChatColor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Team {
    @NotNull String getName();

    @NotNull String getPrefix();

    void setPrefix(@NotNull String prefix);

    @NotNull ChatColor getColor();

    void setColor(@NotNull ChatColor color);

    /** An entry is in at most one team of a scoreboard: adding it here takes it out of another. */
    void addEntry(@NotNull String entry);

    boolean removeEntry(@NotNull String entry);

    boolean hasEntry(@NotNull String entry);

    @NotNull Set<String> getEntries();

    @Nullable Scoreboard getScoreboard();

    /** Removes the team from its scoreboard. */
    void unregister();
}
