/*
 * Wraps a LandPlayerBase for a war, storing the scoreboard assigned during the war and showing it
 * to the player at once. On removal it closes the player's first open menu, if any, and restores
 * the given scoreboard.
 */
package me.selsarel.lands.war;

import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.war.player.WarPlayer;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.scoreboard.Scoreboard;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScoreboardWarPlayer implements WarPlayer {

    public Scoreboard scoreboard = null;
    public final LandPlayerBase landPlayer;

    @NotNull
    @Override
    public LandPlayer getLandPlayer() {
        return landPlayer;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
        // The scoreboard is applied to the player at the same moment it is stored, so the two
        // never differ.
        landPlayer.getPlayer().setScoreboard(scoreboard);
    }

    @Nullable
    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public void removeMenuAndScoreboard(@Nullable Scoreboard originalScoreboard) {
        final FlagHolder holder = landPlayer.getFirstHolder();

        if (holder != null) {
            holder.close();
        }

        // A null original leaves the current scoreboard on screen, and the stored field isn't
        // cleared in either case.
        if (originalScoreboard != null) {
            landPlayer.getPlayer().setScoreboard(originalScoreboard);
        }
    }

    public ScoreboardWarPlayer(LandPlayerBase landPlayer) {
        this.landPlayer = landPlayer;
    }
}
