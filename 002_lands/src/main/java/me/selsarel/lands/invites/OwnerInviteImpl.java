/*
 * Ownership-transfer invite that reuses the trust invite, with the land's default area as its
 * record. Accepting fires a land owner change event first and returns a plugin failure if that
 * call returns true. Otherwise it makes the receiver the owner, removes the invite and, when an
 * accepting player is given, tells that player. The member-limit and war checks of a trust invite
 * are not run here.
 */
package me.selsarel.lands.invites;

import java.util.UUID;

import me.selsarel.lands.api.events.LandOwnerChangeEvent;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.player.invite.InviteIntent;
import me.selsarel.lands.api.utils.TrustResult;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;

import org.jetbrains.annotations.NotNull;

/**
 * Invite that hands the land to the receiver. The land's default area serves as the land record.
 */
public class OwnerInviteImpl extends TrustInviteImpl {
    public OwnerInviteImpl(ClaimedLand land, UUID sender, UUID receiver, boolean wholeLand) {
        this(land, sender, receiver, System.currentTimeMillis(), wholeLand);
    }

    public OwnerInviteImpl(ClaimedLand land, UUID sender, UUID receiver, long time, boolean wholeLand) {
        super(land.defaultArea(), sender, receiver, time, wholeLand);
    }

    @Override
    @NotNull
    public InviteIntent getIntent() {
        return InviteIntent.OWNER;
    }

    @Override
    public TrustResult accept(LandPlayer player) {
        ClaimedLand land = getLandImpl();
        if (EventManager.callEvent(new LandOwnerChangeEvent(land, null, sender, receiver, LandOwnerChangeEvent.Reason.DEFAULT))) {
            return TrustResult.FAILURE_PLUGIN;
        }

        // A null accepting player is passed on as a null Bukkit player, so owner changes can be
        // applied without anyone online.
        land.setOwner(receiver, player == null ? null : player.getPlayer());
        removeInvite();

        if (player != null) {
            player.sendMessage("accept.land.owner", new String[]{"{land}"}, new String[]{land.getColorName()});
        }

        return TrustResult.SUCCESS_TRUSTED;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof OwnerInviteImpl)) {
            return false;
        }

        // Adds the land to the inherited sender and receiver comparison, so owner invites for
        // different lands between the same players are not equal. hashCode is inherited, which
        // stays consistent because equal objects still share sender and receiver.
        return getLandImpl().equals(((OwnerInviteImpl) object).getLandImpl()) && super.equals(object);
    }
}
