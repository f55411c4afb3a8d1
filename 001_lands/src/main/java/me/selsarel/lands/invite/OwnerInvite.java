/*
 * Offers ownership of a claimed land to the receiver. Accepting fires a cancellable
 * LandOwnerChangeEvent, changes the owner, removes the invite and messages the accepting player.
 * It reports success with the same SUCCESS_TRUSTED result a trust invite uses.
 */
package me.selsarel.lands.invite;

import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.LandOwnerChangeEvent;
import me.selsarel.lands.api.player.invite.InviteIntent;
import me.selsarel.lands.api.utils.TrustResult;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandData;
import me.selsarel.lands.utils.helper.EventBus;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class OwnerInvite extends BaseInvite {
    private final ClaimedLand land;

    public OwnerInvite(ClaimedLand land, UUID sender, UUID receiver, boolean wholeLand) {
        this(land, sender, receiver, System.currentTimeMillis(), wholeLand);
    }

    public OwnerInvite(ClaimedLand land, UUID sender, UUID receiver, long time, boolean wholeLand) {
        super(sender, receiver, time, wholeLand);
        this.land = land;
    }

    @Override
    @NotNull
    public InviteIntent getIntent() {
        return InviteIntent.OWNER;
    }

    @Override
    public TrustResult accept(Player player) {
        // A cancelled event returns before any change, so the invite stays pending.
        if (EventBus.isCancelled(new LandOwnerChangeEvent(this.land, null, this.sender, this.receiver, LandOwnerChangeEvent.Reason.DEFAULT))) {
            return TrustResult.FAILURE_PLUGIN;
        }

        this.land.changeOwner(this.receiver, player);
        this.removeFromLand();

        // With a null player the owner still changes; only the message is skipped.
        if (player != null) {
            Lands.getPlugin().getDatabase().getLandPlayer(player).sendMessage("accept.land.owner", new String[]{"{land}"}, new String[]{this.land.getColorName()});
        }

        return TrustResult.SUCCESS_TRUSTED;
    }

    @Override
    public LandData getInvitedLand() {
        return this.land;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OwnerInvite)) return false;
        // Adds the land to the inherited sender and receiver match; the inherited hashCode still
        // uses only those two ids, which equal invites share.
        return this.land.equals(((OwnerInvite) o).land) && super.equals(o);
    }
}
