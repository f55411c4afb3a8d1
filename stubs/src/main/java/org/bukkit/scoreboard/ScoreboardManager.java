// Stand-in for the Bukkit server API (org.bukkit.scoreboard.ScoreboardManager): the server's scoreboard and new ones.
package org.bukkit.scoreboard;

import org.jetbrains.annotations.NotNull;

public interface ScoreboardManager {
    /** The scoreboard every player sees until given another. */
    @NotNull Scoreboard getMainScoreboard();

    @NotNull Scoreboard getNewScoreboard();
}
