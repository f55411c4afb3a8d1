package me.selsarel.lands.core.channel;

import me.selsarel.lands.core.network.ServerFilter;
import me.selsarel.lands.framework.handlers.message.MessageCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named channel between this server and the others that share the plug-in's data. The server
 * channel carries the display name of this server.
 */
public class ServerChannel {

    private final String name;
    private final ServerFilter server;
    @Nullable
    private String serverName;
    @Nullable
    private MessageCallback callback;

    public ServerChannel(@NotNull String name, @NotNull ServerFilter server) {
        this.name = name;
        this.server = server;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * The name of this server as shown to players, e.g. in messages about lands on other servers;
     * the server's id when none is set.
     */
    @NotNull
    public String getServerName() {
        return serverName == null || serverName.isEmpty() ? server.getServerName() : serverName;
    }

    public void setServerName(@Nullable String serverName) {
        this.serverName = serverName;
    }

    public void setCallback(@Nullable MessageCallback callback) {
        this.callback = callback;
    }

    /**
     * Hands a message that arrived on this channel to its callback.
     */
    public void receive(@NotNull String message) {
        if (callback != null) {
            callback.onMessage(this, message);
        }
    }
}
