/*
 * Shared state for player invites: who sent it, who receives it, when, and whether it covers the
 * whole land. Subclasses supply the target through getInvitedLand and the intent through
 * getIntent, and getLand, toJson and removeFromLand build on those two. Denying, and accepting in
 * subclasses, both end in removeFromLand, which clears the invite from the land and from the
 * receiver's player data.
 */
package me.selsarel.lands.invite;

import com.google.gson.JsonObject;

import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.player.invite.Invite;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandData;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.jetbrains.annotations.NotNull;

public abstract class BaseInvite implements Invite {
    protected final UUID sender;
    protected final UUID receiver;
    protected final long time;
    protected final boolean wholeLand;

    protected BaseInvite(UUID sender, UUID receiver, boolean wholeLand) {
        this(sender, receiver, System.currentTimeMillis(), wholeLand);
    }

    protected BaseInvite(UUID sender, UUID receiver, long time, boolean wholeLand) {
        this.sender = sender;
        this.receiver = receiver;
        this.time = time;
        this.wholeLand = wholeLand;
    }

    @Override
    @NotNull
    public UUID getSender() {
        return sender;
    }

    @Override
    @NotNull
    public UUID getReceiver() {
        return receiver;
    }

    @Override
    public long getTime() {
        return time;
    }

    /**
     * The land side is cleared by receiver id; the player-side copy is touched only when the
     * database returns an online entry for the receiver.
     */
    public final void removeFromLand() {
        getInvitedLand().removeInvite(this.receiver);
        PlayerLandData landPlayer = Lands.getPlugin().getDatabase().getOnlineLandPlayer(this.receiver);
        if (landPlayer != null) {
            landPlayer.removeInvite(this);
        }
    }

    @NotNull
    public ClaimedLand getLandInstance() {
        return getInvitedLand().getLand();
    }

    @Override
    public final void deny() {
        this.removeFromLand();
    }

    public abstract LandData getInvitedLand();

    public final JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("sender", this.getSender().toString());
        object.addProperty("receiver", this.getReceiver().toString());
        object.addProperty("time", this.getTime());
        // The "land" key stores the whole-land flag, not a land id.
        object.addProperty("land", this.wholeLand);
        object.addProperty("intent", this.getIntent().toString());
        return object;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BaseInvite)) {
            return false;
        }

        BaseInvite other = (BaseInvite) o;
        // Only sender and receiver count, so invites of different intent or land between the same
        // pair are equal; hashCode uses the same two ids.
        return this.sender.equals(other.sender) && this.receiver.equals(other.receiver);
    }

    @Override
    public int hashCode() {
        return 31 * this.sender.hashCode() + this.receiver.hashCode();
    }

    // newer invites sort first
    public int compareTo(BaseInvite other) {
        // Example: this.time 100 and other.time 200 gives 1, placing this invite after the newer
        // one.
        if (other.getTime() > this.time) {
            return 1;
        }

        if (other.getTime() < this.time) {
            return -1;
        }

        return 0;
    }

    @Override
    @NotNull
    public Land getLand() {
        return this.getLandInstance();
    }
}
