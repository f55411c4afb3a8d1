/*
 * Holds what storage keeps of a player (UUID, name, last server and a connected flag) and converts
 * it to and from a JSON object keyed "uuid", "name", "server" and "connected". The JSON
 * constructor and toJson mirror each other: a null server is left out on write, and a missing or
 * JSON-null server reads back as null. Equality and hashing use only the UUID. Two records of one
 * player with different names or servers are therefore equal, and they share one set entry or map
 * key.
 */
package me.selsarel.lands.framework.player;

import com.google.gson.JsonObject;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the storage remembers of a player between sessions: the name, the server the player was
 * last seen on, and whether the player was connected then.
 */
public class LandPlayerData {

    private final UUID uniqueId;
    private String name;
    @Nullable
    private String server;
    private boolean connected;

    public LandPlayerData(@NotNull UUID uniqueId, @NotNull String name, @Nullable String server, boolean connected) {
        this.uniqueId = uniqueId;
        this.name = name;
        this.server = server;
        this.connected = connected;
    }

    public LandPlayerData(@NotNull JsonObject json) {
        // "uuid" is required. Without it json.get returns null and getAsString throws, and a
        // malformed value makes UUID.fromString throw IllegalArgumentException.
        this.uniqueId = UUID.fromString(json.get("uuid").getAsString());
        // A record without a name gets the text "unresolved" instead of failing.
        this.name = json.has("name") ? json.get("name").getAsString() : "unresolved";
        this.server = json.has("server") && !json.get("server").isJsonNull() ? json.get("server").getAsString() : null;
        // A missing "connected" key reads as not connected.
        this.connected = json.has("connected") && json.get("connected").getAsBoolean();
    }

    @NotNull
    public UUID getUniqueId() {
        return uniqueId;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    @Nullable
    public String getServer() {
        return server;
    }

    public boolean hasServer() {
        return server != null;
    }

    public boolean isConnected() {
        return connected;
    }

    @NotNull
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", uniqueId.toString());
        json.addProperty("name", name);

        if (server != null) {
            json.addProperty("server", server);
        }

        json.addProperty("connected", connected);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LandPlayerData && ((LandPlayerData) o).uniqueId.equals(uniqueId);
    }

    @Override
    public int hashCode() {
        // The hash matches equals, which compares only the UUID.
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "LandPlayerData{uuid=" + uniqueId + ", name=" + name + ", server=" + server + ", connected=" + connected + "}";
    }
}
