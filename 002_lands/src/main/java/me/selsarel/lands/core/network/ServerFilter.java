package me.selsarel.lands.core.network;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.core.platform.ServerType;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This server among the servers that share the plug-in's data: its name and type, which stored
 * data belongs to it, and the calls that depend on the server software (chunk loading and
 * teleports).
 * <p>
 * Data is stored with the name of the server it belongs to ("database.redis.server-name" in
 * config.yml); a server handles only its own lands' chunks and tasks. The server-wide tasks
 * (upkeep, heartbeat) run on the primary server only: the only server when Redis is off, else the
 * one with "database.redis.primary" set.
 */
public class ServerFilter {

    private static ServerFilter instance;

    private final Plugin plugin;
    private final ServerType type;
    private String serverName = "server-1";
    private boolean named;

    public ServerFilter(@NotNull Plugin plugin) {
        this.plugin = plugin;
        this.type = ServerType.detect();
        instance = this;
    }

    /**
     * Sets the name of this server; an empty name keeps the current one.
     */
    public void setServerName(@Nullable String serverName) {
        if (serverName != null && !serverName.isBlank()) {
            this.serverName = serverName;
        }

        this.named = true;
    }

    @NotNull
    public String getServerName() {
        return serverName;
    }

    @NotNull
    public ServerType getServerType() {
        return type;
    }

    // ---- which data is this server's ---------------------------------------------------------

    @NotNull
    private static ServerFilter get() {
        return Objects.requireNonNull(instance, "The server is not set up yet");
    }

    /**
     * Whether data stored under this server name belongs to this server.
     */
    public static boolean isCurrentServer(@Nullable String serverName) {
        return get().serverName.equals(serverName);
    }

    /**
     * Whether this server runs the server-wide tasks.
     */
    public static boolean isActive() {
        LandsConfig config = LandsConfig.getInstance();
        return config == null || !config.isRedisEnabled() || config.getBoolean("database.redis.primary");
    }

    /**
     * Whether this server keeps its own entry (name, version, settings) in the database; true once
     * it knows its name.
     */
    public static boolean isCacheEnabled() {
        return instance != null && instance.named;
    }

    // ---- players -----------------------------------------------------------------------------

    @NotNull
    public Collection<? extends Player> getOnlinePlayers() {
        return plugin.getServer().getOnlinePlayers();
    }

    /**
     * Whether the player is connected to this server (and not only seen from another one).
     */
    public boolean isSender(@NotNull Player player) {
        return player.isOnline() && plugin.getServer().getPlayer(player.getUniqueId()) != null;
    }

    /**
     * Whether the material is a sign, standing or on a wall, of any wood.
     */
    public boolean isSign(@NotNull Material material) {
        return material.name().endsWith("_SIGN");
    }

    // ---- chunks and teleports ----------------------------------------------------------------

    public boolean isChunkLoaded(@NotNull World world, int chunkX, int chunkZ) {
        return world.isChunkLoaded(chunkX, chunkZ);
    }

    /**
     * The chunk, loaded when it is not; completes on the main thread.
     */
    @NotNull
    public CompletableFuture<Chunk> getChunkAsync(@NotNull World world, int chunkX, int chunkZ) {
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        Runnable load = () -> {
            try {
                future.complete(world.getChunkAt(chunkX, chunkZ));
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        };

        if (plugin.getServer().isPrimaryThread()) {
            load.run();
        } else {
            plugin.getServer().getScheduler().runTask(plugin, load);
        }

        return future;
    }

    /**
     * Teleports the entity on the main thread; completes with false when the teleport was
     * cancelled.
     */
    @NotNull
    public CompletableFuture<Boolean> teleport(@NotNull Entity entity, @NotNull Location location, @NotNull PlayerTeleportEvent.TeleportCause cause) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        Runnable teleport = () -> {
            try {
                future.complete(entity.teleport(location, cause));
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        };

        if (plugin.getServer().isPrimaryThread()) {
            teleport.run();
        } else {
            plugin.getServer().getScheduler().runTask(plugin, teleport);
        }

        return future;
    }
}
