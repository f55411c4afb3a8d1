/*
 * Carries a chat message for a land's or nation's members to the other servers. toJson adds the
 * ULID, sender UUID and text under "holder", "sender" and "message" to the base JSON, and the JSON
 * constructor reads those keys back, so renaming one on either side breaks the other.
 */
package me.selsarel.lands.sync.event.memberholder;

import com.google.gson.JsonObject;

import java.util.UUID;

import me.selsarel.lands.common.json.data.event.EventData;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.util.UlidValue;

import org.jetbrains.annotations.NotNull;

/**
 * A chat message to the members of a land or nation: the holder's ULID, the sender and the text.
 */
public class ChatMessageEvent extends EventData<AbstractMemberHolder> {

    public final UlidValue memberHolderUlid;
    public final UUID sender;
    public final String message;

    public ChatMessageEvent(@NotNull AbstractMemberHolder holder, @NotNull UUID sender, @NotNull String message) {
        super(holder);
        this.memberHolderUlid = holder.getUlid();
        this.sender = sender;
        this.message = message;
    }

    /**
     * json2 goes to the base class and the three fields come from json. A missing key, or a sender
     * that is not a valid UUID, fails with an exception.
     */
    public ChatMessageEvent(@NotNull JsonObject json2, @NotNull JsonObject json) {
        super(json2);
        this.memberHolderUlid = UlidValue.parse(json.get("holder").getAsString());
        this.sender = UUID.fromString(json.get("sender").getAsString());
        this.message = json.get("message").getAsString();
    }

    @Override
    @NotNull
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("holder", memberHolderUlid.toString());
        json.addProperty("sender", sender.toString());
        json.addProperty("message", message);
        return json;
    }
}
