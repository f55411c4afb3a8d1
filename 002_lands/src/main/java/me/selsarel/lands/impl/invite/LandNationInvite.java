/*
 * Represents a nation's invitation to a land and links both sides. Accepting fires an event and
 * then adds the land to the nation, while denying or revoking removes the invite from both the
 * nation and the land. An invite is stored as JSON holding the two ULIDs, and the static loaders
 * rebuild the missing side from the database. Persistence goes through the two parties: save
 * itself does nothing, and saveAndPublishToRedis saves the nation first and then the land.
 */
package me.selsarel.lands.impl.invite;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.Lands;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.api.events.nation.member.NationTrustLandEvent;
import me.selsarel.lands.api.exceptions.LandAlreadyInNationException;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.api.nation.invite.NationInvite;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandNationInvite implements NationInvite {

    public final NationImpl sender;
    public final ClaimedLand receiver;

    public LandNationInvite(NationImpl sender, ClaimedLand receiver) {
        this.sender = sender;
        this.receiver = receiver;
    }

    @Nullable
    public static LandNationInvite loadFromReceiver(NationImpl sender, JsonObject jsonObject) {
        ClaimedLand receiver = Lands.getPlugin().getDatabase().getLandByKey(UlidValue.parse(jsonObject.get("receiver").getAsString()));
        if (receiver != null) {
            return new LandNationInvite(sender, receiver);
        }

        return null;
    }

    @Nullable
    public static LandNationInvite loadFromSender(ClaimedLand receiver, JsonObject jsonObject) {
        NationImpl sender = Lands.getPlugin().getDatabase().getNationByKey(UlidValue.parse(jsonObject.get("sender").getAsString()));
        if (sender != null) {
            return new LandNationInvite(sender, receiver);
        }

        return null;
    }

    @NotNull
    public NationImpl getSenderNation() {
        return this.sender;
    }

    @NotNull
    public ClaimedLand getReceiverLand() {
        return this.receiver;
    }

    @Override
    public boolean accept() {
        return acceptInto(null);
    }

    public boolean acceptInto(@Nullable LandPlayerBase landPlayer) {
        // A land can be in only one nation, so accepting while it already has one throws instead
        // of returning false.
        if (this.receiver.getNation() != null) {
            throw new LandAlreadyInNationException();
        }

        // When callEvent returns true, the invite is removed on both sides and the method returns
        // false without adding the land.
        if (EventManager.callEvent(new NationTrustLandEvent(this.sender, this.receiver, this.sender.getOwnerUID()))) {
            revoke();
            return false;
        }

        // When called from accept, no acting player is passed to addLand.
        return this.sender.addLand(this.receiver, landPlayer);
    }

    @Override
    public void deny() {
        // The nation side removes the invite by the receiver's ULID, and the land side removes it
        // by this object; equals and hashCode compare sender and receiver, so any equal invite
        // matches.
        this.sender.removeInvite(this.receiver.getUlid(), true);
        this.receiver.removeInvite(this, true);
    }

    @NotNull
    public final JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sender", this.sender.getUlid().toString());
        jsonObject.addProperty("receiver", this.receiver.getUlid().toString());

        return jsonObject;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.receiver, this.sender);
    }

    @Override
    public void revoke() {
        this.sender.removeInvite(this.receiver.getUlid(), true);
        this.receiver.removeInvite(this, true);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LandNationInvite)) {
            return false;
        }

        LandNationInvite other = (LandNationInvite) o;
        return other.receiver.equals(this.receiver) && other.sender.equals(this.sender);
    }

    @Override
    @NotNull
    public CompletableFuture<Void> saveAndPublishToRedis() {
        // thenCompose saves the land only after the nation's future completes, and a failure there
        // skips the land save.
        return this.sender.saveAndPublishToRedis().thenCompose(v -> this.receiver.saveAndPublishToRedis());
    }

    @Override
    @NotNull
    public CompletableFuture<Void> save() {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    @NotNull
    public Land getReceiver() {
        return getReceiverLand();
    }

    @Override
    public @NotNull Nation getSender() {
        return getSenderNation();
    }
}
