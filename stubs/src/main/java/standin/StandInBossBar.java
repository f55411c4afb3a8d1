// Stand-in server (for the Bukkit server API): a boss bar; the players it is shown to keep it in their list.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class StandInBossBar implements BossBar {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private volatile String title;
    private volatile BarColor color;
    private volatile BarStyle style;
    private volatile double progress = 1.0;
    private volatile boolean visible = true;

    StandInBossBar(@NotNull String title, @NotNull BarColor color, @NotNull BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    @Override
    public @NotNull String getTitle() {
        return title;
    }

    @Override
    public void setTitle(@NotNull String title) {
        // Only the field changes here; a Bukkit server also sends the new title to every player
        // the bar is shown to, and it does the same for color, style and progress.
        this.title = title;
    }

    @Override
    public @NotNull BarColor getColor() {
        return color;
    }

    @Override
    public void setColor(@NotNull BarColor color) {
        this.color = color;
    }

    @Override
    public @NotNull BarStyle getStyle() {
        return style;
    }

    @Override
    public void setStyle(@NotNull BarStyle style) {
        this.style = style;
    }

    @Override
    public double getProgress() {
        return progress;
    }

    @Override
    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        // Only the flag changes here; on a Bukkit server, hiding the bar takes it off its players'
        // screens and showing brings it back, while those players stay in getPlayers.
        this.visible = visible;
    }

    @Override
    public void addPlayer(@NotNull Player player) {
        if (!players.contains(player)) {
            players.add(player);
            ((StandInPlayer) player).showBossBar(this);
        }
    }

    @Override
    public void removePlayer(@NotNull Player player) {
        if (players.remove(player)) {
            ((StandInPlayer) player).hideBossBar(this);
        }
    }

    @Override
    public void removeAll() {
        for (Player player : new ArrayList<>(players)) {
            removePlayer(player);
        }
    }

    @Override
    public @NotNull List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    @Override
    public String toString() {
        return "BossBar{" + title + ", " + color + ", " + style + ", " + progress + (visible ? "" : ", hidden") + "}";
    }
}
