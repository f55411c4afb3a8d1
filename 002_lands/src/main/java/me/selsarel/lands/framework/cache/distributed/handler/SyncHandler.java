package me.selsarel.lands.framework.cache.distributed.handler;

import com.google.gson.JsonObject;

import me.selsarel.lands.api.applicationframework.cache.NodeType;
import me.selsarel.lands.sync.event.EventKey;

import org.jetbrains.annotations.NotNull;

/**
 * Applies the events of one kind that other servers send.
 *
 * @param <D> the data of the event
 * @param <T> what the event is about, e.g. a land
 */
public abstract class SyncHandler<D, T> {

    public final EventKey key;

    protected SyncHandler(@NotNull EventKey key) {
        this.key = key;
    }

    @NotNull
    public EventKey getKey() {
        return key;
    }

    /**
     * Reads the data of an event; {@code profile} holds the fields of the event and {@code obj}
     * those common to all events (sender and time).
     */
    public abstract D fromJson(@NotNull JsonObject obj, @NotNull JsonObject profile);

    @NotNull
    public abstract Class<D> getDataClass();

    /**
     * Applies the event to the data held on this server.
     *
     * @param id the name of the server that sent it
     */
    public abstract void handle(@NotNull CharSequence id, @NotNull D data);

    /**
     * Takes in the object, as it is now, from the sender of the event or a receiver of it.
     */
    protected abstract void process(@NotNull NodeType node, @NotNull T value);
}
