package me.selsarel.lands.platform.messaging;

import me.selsarel.lands.settings.LandsConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where the Redis server is, read from "database.redis" in config.yml: "host", "port",
 * "password" (empty for none) and "channel", the channel the servers talk on.
 */
public class ConnectionSettings {

    public final String host;
    public final int port;
    @Nullable
    public final String password;
    public final String channel;

    public ConnectionSettings(@NotNull String host, int port, @Nullable String password, @NotNull String channel) {
        this.host = host;
        this.port = port;
        this.password = password == null || password.isEmpty() ? null : password;
        this.channel = channel;
    }

    @NotNull
    public static ConnectionSettings fromConfig(@NotNull LandsConfig config) {
        String host = config.getString("database.redis.host");
        int port = config.getInt("database.redis.port");
        String channel = config.getString("database.redis.channel");

        return new ConnectionSettings(host.isEmpty() ? "localhost" : host, port < 1 ? 6379 : port,
                config.getString("database.redis.password"), channel.isEmpty() ? "lands" : channel);
    }
}
