/*
 * Links a player's land data to war-time scoreboard state. setScoreboard records a board here and
 * shows it to the player. applyScoreboard removes the player's scoreboard handler and shows the
 * given board without recording it in the field.
 */
package me.selsarel.lands.war.captureflag;

import me.selsarel.lands.util.display.scoreboard.ScoreboardHandler;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.war.player.WarPlayer;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.bukkit.scoreboard.Scoreboard;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WarPlayerData implements WarPlayer {

    public Scoreboard scoreboard = null;
    public final PlayerLandData landPlayer;

    public WarPlayerData(final PlayerLandData landPlayer) {
        this.landPlayer = landPlayer;
    }

    @Override
    @NotNull
    public LandPlayer getLandPlayer() {
        return landPlayer;
    }

    @Override
    public void setScoreboard(final Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
        // The player returned here is used without a null check, so this call needs an online
        // player.
        this.landPlayer.getPlayer().setScoreboard(scoreboard);
    }

    @Override
    @Nullable
    public Scoreboard getScoreboard() {
        return this.scoreboard;
    }

    /**
     * Passing null only removes the handler and leaves whatever board the player currently has.
     */
    public void applyScoreboard(final @Nullable Scoreboard scoreboard) {
        final ScoreboardHandler handler = this.landPlayer.getScoreboardHandler();
        if (handler != null) {
            handler.remove();
        }

        if (scoreboard != null) {
            landPlayer.getPlayer().setScoreboard(scoreboard);
        }
    }
}
