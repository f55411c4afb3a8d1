package me.selsarel.lands.api.player;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * A member of a land and the areas of it they are trusted in.
 */
public interface TrustedPlayer {

    @NotNull UUID getUID();

    /**
     * Whether the player is trusted in the whole land, not only in some of its areas.
     */
    boolean isTrustedWholeLand();

    /**
     * The number of areas the player is trusted in.
     */
    int getTrustedSize();

    /**
     * The chunks the player's membership adds to what the land may claim.
     */
    int getSupportClaims();
}
