package me.selsarel.lands.api.war;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import me.selsarel.lands.api.applicationframework.util.ULID;
import me.selsarel.lands.api.framework.events.ExpressionEntity;
import me.selsarel.lands.api.framework.holder.Changeable;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.war.enums.WarSetting;
import me.selsarel.lands.api.war.enums.WarStatus;
import me.selsarel.lands.api.war.enums.WarTeam;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A war between two lands or nations: declared and waiting to start, or running.
 */
public interface WarState extends ExpressionEntity, Changeable {

    int getId();

    @NotNull ULID getULID();

    /**
     * Whether the war is still being prepared or the sides fight.
     */
    WarStatus getState();

    MemberHolder getAttacker();

    @NotNull MemberHolder getDefender();

    /**
     * Both sides, the attacker first.
     */
    MemberHolder[] getEntities();

    @NotNull MemberHolder getMemberHolder(@NotNull WarTeam team);

    /**
     * The other side.
     */
    @NotNull MemberHolder getEnemy(@NotNull MemberHolder holder);

    /**
     * The side the player is not on, or null if the player is on neither.
     */
    @Nullable MemberHolder getEnemy(UUID playerId);

    @NotNull WarTeam getTeam(@NotNull MemberHolder memberHolder);

    @NotNull WarTeam getTeam(@NotNull LandPlayer landPlayer);

    boolean isParticipating(@NotNull MemberHolder memberHolder);

    /**
     * Whether the setting is switched on for this war.
     */
    boolean hasFlag(@NotNull WarSetting setting);

    /**
     * The tribute the loser pays the winner.
     */
    double getTribute();

    void setTribute(double tribute);

    /**
     * The tribute the holder would get by winning.
     */
    double getTribute(@NotNull MemberHolder memberHolder);

    /**
     * The most tribute the side can be asked to pay.
     */
    double getMaxTribute(@NotNull WarTeam warTeam);

    float getPointsToWin();

    /**
     * Milliseconds until the war starts (declaration) or ends (running war).
     */
    long getTimeLeft();

    String getTimeLeftFormatted(@Nullable PlayerData player);

    /**
     * Sends the player (or, for null, both sides) what the war stands at.
     */
    void sendCurrentInfo(@Nullable LandPlayer player);

    /**
     * Sends a message to the players of both sides (excludeFriends: not to allies).
     */
    void broadcast(String messageId, String[] variables, Function<LandPlayer, String[]> playerVariables, boolean excludeFriends);

    /**
     * Lets the side give up; the other side wins.
     */
    CompletableFuture<Boolean> surrender(@NotNull MemberHolder surrenderer, @Nullable LandPlayer player);

    /**
     * Puts the new holder in the place of the old one, e.g. after a land joined a nation.
     */
    void onMemberHolderUpdated(@NotNull MemberHolder oldHolder, @NotNull MemberHolder newHolder);

    /**
     * Takes the war off both sides.
     */
    void removeFromBothParties();

    @NotNull CompletableFuture<Void> delete();
}
