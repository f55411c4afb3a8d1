/*
 * Base for player invites to a land or area. It stores the sender, the receiver, the creation time
 * and whether the invite covers the whole land, and leaves the concrete land record to subclasses
 * through getLandRecord. Removing, denying and the land lookups all go through that record, whose
 * parent is the land returned to API callers. toJson writes these fields plus the subclass intent.
 */
package me.selsarel.lands.invites;

import com.google.gson.JsonObject;

import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.player.invite.Invite;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractInvite implements Invite {
    protected final UUID sender;
    protected final UUID receiver;
    protected final long time;
    /**
     * Written to JSON under the key "land"; subclasses read it when deciding between land-wide and
     * area-level trust.
     */
    protected final boolean wholeLand;

    protected AbstractInvite(UUID sender, UUID receiver, boolean wholeLand) {
        this(sender, receiver, System.currentTimeMillis(), wholeLand);
    }

    protected AbstractInvite(UUID sender, UUID receiver, long time, boolean wholeLand) {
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
     * Clears the receiver from the land record first. The invite is then dropped from the
     * receiver's player data only when the database returns that data; a receiver with no data
     * gets just the first step.
     */
    public final void removeInvite() {
        getLandRecord().clearPlayer(receiver);

        LandPlayerBase player = Lands.getPlugin().getDatabase().getPlayerData(receiver);
        if (player != null)
            player.removeInvite(this);
    }

    @NotNull
    public ClaimedLand getLandImpl() {
        return getLandRecord().getParent();
    }

    @Override
    public final void deny() {
        removeInvite();
    }

    public abstract LandHolder getLandRecord();

    public final JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("sender", getSender().toString());
        json.addProperty("receiver", getReceiver().toString());
        json.addProperty("time", getTime());
        json.addProperty("land", wholeLand);
        json.addProperty("intent", getIntent().toString());
        return json;
    }

    @Override
    public boolean equals(Object obj) {
        // Only sender and receiver take part, so two invites for the same pair on different lands
        // or with different intents are equal at this level.
        if (!(obj instanceof AbstractInvite other)) {
            return false;
        }

        return sender.equals(other.sender) && receiver.equals(other.receiver);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal invites hash alike.
        return 31 * sender.hashCode() + receiver.hashCode();
    }

    /**
     * Sorts newer invites first: if this invite has time 100 and the other has 200, the result is
     * 1, which places the time-200 invite ahead.
     */
    public int compareByTime(AbstractInvite invite) {
        if (invite.getTime() > time) {
            return 1;
        } else if (invite.getTime() < time) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    @NotNull
    public Land getLand() {
        return getLandImpl();
    }
}
