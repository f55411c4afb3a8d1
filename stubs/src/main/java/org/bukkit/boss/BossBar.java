// Stand-in for the Bukkit server API (org.bukkit.boss.BossBar): a bar at the top of the screen of the players added to it.
package org.bukkit.boss;

import java.util.List;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public interface BossBar {
    @NotNull String getTitle();

    void setTitle(@NotNull String title);

    @NotNull BarColor getColor();

    void setColor(@NotNull BarColor color);

    @NotNull BarStyle getStyle();

    void setStyle(@NotNull BarStyle style);

    /** 0.0 to 1.0. */
    double getProgress();

    void setProgress(double progress);

    boolean isVisible();

    void setVisible(boolean visible);

    void addPlayer(@NotNull Player player);

    void removePlayer(@NotNull Player player);

    void removeAll();

    @NotNull List<Player> getPlayers();
}
