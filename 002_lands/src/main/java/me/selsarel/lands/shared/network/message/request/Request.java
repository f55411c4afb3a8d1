package me.selsarel.lands.shared.network.message.request;

import com.google.gson.JsonObject;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.common.json.data.event.EventData;

import org.jetbrains.annotations.NotNull;

/**
 * A message sent to one other server of the network, asking it to act (e.g. to take over a
 * teleport). T is what the request is about.
 */
public abstract class Request<T> extends EventData<T> {

    /**
     * The name of the server the request is addressed to.
     */
    public final String target;

    protected Request(@NotNull String target, @NotNull T subject) {
        super(subject);
        this.target = target;
    }

    /**
     * Reads the fields written by {@link #toJson()}.
     */
    protected Request(@NotNull JsonObject header) {
        super(header);
        this.target = header.get("target").getAsString();
    }

    @Override
    @NotNull
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("target", target);
        return json;
    }
}
