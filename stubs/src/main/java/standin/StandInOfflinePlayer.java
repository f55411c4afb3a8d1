// Stand-in server (for the Bukkit server API): what the server knows of a player, online or not.
package standin;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StandInOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final UUID uuid;
    private volatile String name;
    private volatile long firstPlayed;
    private volatile long lastPlayed;
    private volatile boolean op;
    private volatile long playedTicks;

    StandInOfflinePlayer(@NotNull StandInServer server, @NotNull UUID uuid, @Nullable String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public @NotNull UUID getUniqueId() {
        return uuid;
    }

    @Override
    public @Nullable String getName() {
        return name;
    }

    void setName(@NotNull String name) {
        this.name = name;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(uuid) != null;
    }

    @Override
    public @Nullable Player getPlayer() {
        return server.getPlayer(uuid);
    }

    @Override
    public boolean hasPlayedBefore() {
        // True once played has run; Bukkit answers from whether the server has saved data for the
        // player.
        return firstPlayed > 0;
    }

    @Override
    public long getFirstPlayed() {
        return firstPlayed;
    }

    @Override
    public long getLastPlayed() {
        return lastPlayed;
    }

    /** Called when the player joins; the first join sets the first-played time. */
    void played(long now) {
        if (firstPlayed == 0) {
            firstPlayed = now;
        }
        lastPlayed = now;
    }

    /** Ticks online in past sessions. */
    long getPlayedTicks() {
        return playedTicks;
    }

    void addPlayedTicks(long ticks) {
        playedTicks += ticks;
    }

    @Override
    public int getStatistic(@NotNull Statistic statistic) {
        Player online = getPlayer();
        // Offline, the statistic is ignored and the past sessions' ticks come back for any kind,
        // whereas Bukkit reads the named statistic from the player's saved stats.
        return online != null ? online.getStatistic(statistic) : (int) playedTicks;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer && ((OfflinePlayer) o).getUniqueId().equals(uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }

    @Override
    public String toString() {
        return "OfflinePlayer{" + name + ", " + uuid + "}";
    }
}
