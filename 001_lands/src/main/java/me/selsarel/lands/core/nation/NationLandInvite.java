/*
 * Represents a pending invite of a land into a nation, registering itself in the nation's invite
 * list and as a capture flag on the land as soon as it is built. Accepting fires a
 * NationTrustLandEvent; a cancelled event withdraws the invite, otherwise the nation adds the
 * land. deny and revoke both undo the two registrations, and equality compares the nation and land
 * by reference.
 */
package me.selsarel.lands.core.nation;

import me.selsarel.lands.common.util.EventBus;
import me.selsarel.lands.api.events.nation.member.NationTrustLandEvent;
import me.selsarel.lands.api.exceptions.LandAlreadyInNationException;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.api.nation.invite.NationInvite;
import me.selsarel.lands.area.ClaimedLand;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The invite to add a land to the nation.
 */
public class NationLandInvite implements NationInvite {

    /**
     * The nation to which the land is invited.
     */
    public final NationImpl nation;
    /**
     * The land that is invited.
     */
    public final ClaimedLand land;

    /**
     * Construction has side effects, so each created invite stays registered until deny or revoke
     * is called.
     */
    public NationLandInvite(NationImpl nation, ClaimedLand land) {
        this.nation = nation;
        this.land = land;
        nation.invites.add(this);
        land.addCaptureFlag(this);
    }

    public @NotNull
    NationImpl getNation() {
        return nation;
    }

    public @NotNull
    ClaimedLand getLand() {
        return land;
    }

    @Override
    public boolean accept() {
        // Accepts with no player attached to the addition.
        return this.acceptFor(null);
    }

    public boolean acceptFor(@Nullable Player player) {
        // A land already in a nation throws instead of returning false.
        if (land.getNationField() != null) {
            throw new LandAlreadyInNationException();
        }

        // call event
        if (EventBus.callAndCheckCancelled(new NationTrustLandEvent(nation, land, nation.getOwnerUID()))) {
            // Withdrawing on cancel keeps a blocked invite from lingering on the nation or the
            // land.
            this.revoke(); // event was cancelled.
            return false;
        }

        // The result of addLand becomes the result of accepting.
        return nation.addLand(land, player);
    }

    @Override
    public void deny() {
        nation.invites.remove(this);
        land.removeCaptureFlag(this);
    }

    @Override
    public void revoke() {
        this.nation.invites.remove(this);
        this.land.removeCaptureFlag(this);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof NationLandInvite)) {
            return false;
        }

        NationLandInvite invite = (NationLandInvite) object;
        return invite.land == land && invite.nation == nation;
    }

    @Override
    public @NotNull
    Land getReceiver() {
        return getLand();
    }

    @Override
    public @NotNull
    Nation getSender() {
        return getNation();
    }
}
