package me.selsarel.lands.common.holder.base;

import com.google.gson.JsonElement;

import org.jetbrains.annotations.NotNull;

/**
 * A stored object (a land, a nation or a claim world) as it is sent to other servers.
 */
public interface HolderBase {

    /**
     * The holder's ULID as text.
     */
    @NotNull
    String getUlidString();

    /**
     * The kind of holder, e.g. "LAND" or "NATION".
     */
    @NotNull
    String getTypeName();

    /**
     * The holder's state as JSON, as it is sent to other servers.
     */
    @NotNull
    JsonElement toJsonElement();

    /**
     * The name of the server the object is kept on.
     */
    @NotNull
    String getServerName();
}
