/*
 * Relation offer between two member holders, stored as ULIDs, so every use looks the holders up
 * again in the plugin database. The JSON form holds both ids and the creation time. fromJson
 * resolves both sides, while fromJsonFor resolves only the other side and places the known holder
 * as sender or receiver. Accepting removes an enemy relation or adds an ally relation, depending
 * on whether the sender currently counts the receiver as an enemy, and then takes the offer off
 * the sender's sent list. Publishing saves both holders in turn, while plain save does nothing.
 */
package me.selsarel.lands.invites;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.relations.AllyInvite;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.util.UlidValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AllyInviteImpl implements AllyInvite {
    private final UlidValue sender;
    private final UlidValue receiver;
    private final long time;

    public AllyInviteImpl(AbstractMemberHolder sender, AbstractMemberHolder receiver) {
        this(sender, receiver, System.currentTimeMillis());
    }

    /**
     * Ids are copied at construction, so the invite keeps no reference to either holder object.
     */
    public AllyInviteImpl(AbstractMemberHolder sender, AbstractMemberHolder receiver, long time) {
        // Equality, hashing and JSON all use these getUlid() ids.
        this.sender = sender.getUlid();
        this.receiver = receiver.getUlid();
        this.time = time;
    }

    @Nullable
    public static AllyInviteImpl fromJson(JsonObject json) {
        LandsDataManager manager = Lands.getPlugin().getDatabase();

        AbstractMemberHolder sender = manager.getMemberHolder(UlidValue.parse(json.get("sender").getAsString()));
        AbstractMemberHolder receiver = manager.getMemberHolder(UlidValue.parse(json.get("receiver").getAsString()));

        // If either holder has disappeared, the stored offer is discarded by returning null
        // instead of building an invite.
        if (sender == null || receiver == null)
            return null;

        return new AllyInviteImpl(sender, receiver, json.get("time").getAsLong());
    }

    @Nullable
    public static AllyInviteImpl fromJsonFor(JsonObject json, AbstractMemberHolder from, boolean receiver) {
        // When receiver is true, from is the receiving side and the other id is read from
        // "sender", giving new AllyInviteImpl(another, from, time). When it is false, the id is
        // read from "receiver" and from becomes the sender.
        AbstractMemberHolder another = Lands.getPlugin().getDatabase().getMemberHolder(UlidValue.parse(json.get(receiver ? "sender" : "receiver").getAsString()));
        if (another == null)
            return null;

        long time = json.get("time").getAsLong();

        return receiver ? new AllyInviteImpl(another, from, time) : new AllyInviteImpl(from, another, time);
    }

    /**
     * Immediately accept invite.
     */
    public void acceptInvite(@Nullable LandPlayerBase player) {
        // Despite its name, this local holds the sender holder. All relation changes and the
        // removal below are made from the sender's side.
        AbstractMemberHolder receiver = getSenderNation();

        // The enemy check is made live at accept time, so the same offer ends a war-style enmity
        // or creates an alliance depending on the current relation.
        if (isEnemyInvite()) {
            receiver.removeEnemy(getReceiverNation(), true, player);
        } else {
            receiver.addAllyRelation(getReceiverNation(), player);
        }

        receiver.removeOfferSent(this);
    }

    @Override
    public int hashCode() {
        // The creation time is left out, so re-sending an offer between the same pair matches the
        // existing one.
        return Objects.hash(sender, receiver);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AllyInviteImpl other)) {
            return false;
        }

        return other.sender.equals(this.sender) && other.receiver.equals(this.receiver);
    }

    public boolean isAcceptable() {
        // The check goes through removeOfferSent on the sender, the same call used to drop the
        // offer, so it is not a pure query.
        return getSenderNation().removeOfferSent(this);
    }

    /**
     * Takes the offer back: the sender drops it, and the receiver its received copy. Sides that no
     * longer exist are skipped.
     */
    public void cancelInvite() {
        LandsDataManager manager = Lands.getPlugin().getDatabase();
        AbstractMemberHolder senderHolder = manager.getHolder(sender);

        if (senderHolder != null) {
            senderHolder.removeOfferSent(this);
        }

        AbstractMemberHolder receiverHolder = manager.getHolder(receiver);

        if (receiverHolder != null) {
            receiverHolder.removeOfferReceived(this);
        }
    }

    public AbstractMemberHolder getReceiverNation() {
        // Throws NullPointerException with this message once the receiver is gone. This affects
        // isEnemyInvite, acceptInvite and saveAndPublishToRedis, which all go through these
        // getters.
        return Objects.requireNonNull(Lands.getPlugin().getDatabase().getMemberHolder(receiver), "receiver no longer exists");
    }

    public final UlidValue getSenderId() {
        return sender;
    }

    public final UlidValue getReceiverId() {
        return receiver;
    }

    public AbstractMemberHolder getSenderNation() {
        return Objects.requireNonNull(Lands.getPlugin().getDatabase().getMemberHolder(sender), "sender no longer exists");
    }

    public long getCreationTime() {
        return time;
    }

    public boolean isEnemyInvite() {
        return getSenderNation().isEnemy(this.getReceiverNation());
    }

    @NotNull
    public final JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("sender", sender.toString());
        json.addProperty("receiver", receiver.toString());
        json.addProperty("time", time);
        return json;
    }

    @Override
    @NotNull
    public CompletableFuture<Void> saveAndPublishToRedis() {
        // Sequential: the receiver is saved only after the sender's future completes normally, so
        // a failed sender save skips the receiver.
        return getSenderNation().saveAndPublishToRedis().thenCompose(v -> getReceiverNation().saveAndPublishToRedis());
    }

    @Override
    @NotNull
    public CompletableFuture<Void> save() {
        // Returns an already completed future; nothing is written.
        return CompletableFuture.completedFuture(null);
    }
}
