package me.selsarel.lands.api.war;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.war.captureflag.CaptureFlag;
import me.selsarel.lands.api.war.enums.WarTeam;
import me.selsarel.lands.api.war.player.WarPlayer;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A running war.
 */
public interface War extends WarState {

    Timestamp getStarted();

    void setStarted(long time);

    /**
     * Whether the war ends within the next minutes.
     */
    boolean isEndingSoon();

    /**
     * Ends the war now and decides the winner.
     */
    CompletableFuture<Void> end();

    /**
     * Ends the war now with the given winner (null: none), who gets the tribute.
     */
    CompletableFuture<Void> end(@Nullable MemberHolder winner, boolean surrendered, double tribute);

    /**
     * The side that has won, or null while none has.
     */
    @Nullable MemberHolder getWinner();

    /**
     * The money the holder gets at the end.
     */
    double getReward(@Nullable MemberHolder holder);

    @NotNull ActiveWarStats getAttackerStats();

    @NotNull ActiveWarStats getDefenderStats();

    @NotNull WarStats getStats(@NotNull WarTeam team);

    void updateStats(ActiveWarStats attackerStats, ActiveWarStats defenderStats);

    Collection<? extends CaptureFlag> getCaptureFlags();

    @Nullable Collection<? extends CaptureFlag> getPlacedByTeam(@NotNull WarTeam team);

    @NotNull Collection<? extends WarPlayer> getOnlineAttackers();

    @NotNull Collection<? extends WarPlayer> getOnlineDefenders();

    WarPlayer getWarPlayer(@NotNull LandPlayer landPlayer);

    boolean isParticipating(@NotNull LandPlayer player);

    void addOnlinePlayer(@NotNull LandPlayer landPlayer);

    void removeOnlinePlayer(@NotNull LandPlayer landPlayer, boolean cooldown);

    /**
     * Whether the player may do what the flag stands for in the land during the war.
     */
    boolean hasFlag(@NotNull Land land, @NotNull LandPlayer landPlayer, @NotNull RoleFlag flag, @Nullable Material material, boolean priority);
}
