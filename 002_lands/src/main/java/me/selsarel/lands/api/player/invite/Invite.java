package me.selsarel.lands.api.player.invite;

import java.util.UUID;

import me.selsarel.lands.api.framework.holder.Changeable;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.utils.TrustResult;

import org.jetbrains.annotations.Nullable;

/**
 * An invite of a player into a land, or into an area of it.
 */
public interface Invite extends Changeable {

    Land getLand();

    /**
     * The player who sent the invite.
     */
    UUID getSender();

    /**
     * The player who is invited.
     */
    UUID getReceiver();

    /**
     * When the invite was sent, in milliseconds since the epoch.
     */
    long getTime();

    /**
     * What accepting the invite makes the receiver.
     */
    InviteIntent getIntent();

    /**
     * Whether the invite is to the whole land, not to one of its areas.
     */
    boolean isWholeLand();

    /**
     * Accepts the invite for the receiver.
     */
    TrustResult accept(@Nullable LandPlayer player);

    /**
     * Turns the invite down.
     */
    void deny();
}
