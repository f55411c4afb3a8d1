package me.selsarel.lands.common.json.data.event;

import com.google.gson.JsonObject;

import me.selsarel.lands.common.LandsLogger;

import org.jetbrains.annotations.NotNull;

/**
 * The payload of an event sent to the other servers of a network: the server it happened on and
 * when. Subclasses add the fields of their event; T is what the event is about.
 */
public abstract class EventData<T> {

    /**
     * The name of the server the event happened on.
     */
    public final String server;
    /**
     * When the event happened, in milliseconds.
     */
    public final long sentAt;

    protected EventData(T subject) {
        this.server = LandsLogger.getServer().getServerName();
        this.sentAt = System.currentTimeMillis();
    }

    /**
     * Reads the fields written by {@link #toJson()}.
     */
    protected EventData(@NotNull JsonObject json) {
        this.server = json.get("server").getAsString();
        this.sentAt = json.get("sent_at").getAsLong();
    }

    @NotNull
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("server", server);
        json.addProperty("sent_at", sentAt);
        return json;
    }
}
