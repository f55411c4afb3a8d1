package me.selsarel.lands.api.nation.invite;

import me.selsarel.lands.api.framework.holder.Changeable;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.nation.Nation;

import org.jetbrains.annotations.NotNull;

/**
 * An invite of a land into a nation.
 */
public interface NationInvite extends Changeable {

    @NotNull Nation getSender();

    Land getReceiver();

    /**
     * Adds the land to the nation; false if that failed.
     */
    boolean accept();

    /**
     * The land turns the invite down.
     */
    void deny();

    /**
     * The nation takes the invite back.
     */
    void revoke();
}
