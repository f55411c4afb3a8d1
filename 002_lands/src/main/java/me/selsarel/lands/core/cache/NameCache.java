package me.selsarel.lands.core.cache;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.player.CachedPlayer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Names, heads and online times of the players the server knows, by UUID. It starts with the
 * server's offline players and follows joins and quits.
 */
public class NameCache implements Listener {

    private final Plugin plugin;
    private final Map<UUID, CachedPlayer> players = new ConcurrentHashMap<>();
    // Lower-case name to UUID, for lookups by name.
    private final Map<String, UUID> byName = new ConcurrentHashMap<>();

    public NameCache(@NotNull Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Fills the cache with the server's offline players and follows joins and quits once the
     * plug-in is enabled.
     */
    public void start() {
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            remember(player.getUniqueId(), player.getName(), player.getLastPlayed());
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            remember(player.getUniqueId(), player.getName(), 0L);
        }

        LandsLogger.runWhenEnabled(() -> plugin.getServer().getPluginManager().registerEvents(this, plugin), true);
    }

    public void stop() {
        HandlerList.unregisterAll(this);
    }

    private CachedPlayer remember(UUID uuid, @Nullable String name, long lastLogout) {
        CachedPlayer cached = players.computeIfAbsent(uuid, key -> new CachedPlayer(key, name, lastLogout, 0L));

        if (name != null) {
            if (cached.hasName() && !cached.getName().equals(name)) {
                byName.remove(cached.getName().toLowerCase());
            }

            cached.setName(name);
            byName.put(name.toLowerCase(), uuid);
        }

        return cached;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        remember(player.getUniqueId(), player.getName(), 0L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        remember(player.getUniqueId(), player.getName(), 0L).update(player);
    }

    // ---- lookups -----------------------------------------------------------------------------

    /**
     * What is known of the player; a player the server has never seen gets an empty entry.
     */
    @NotNull
    public CachedPlayer getOfflineData(@NotNull UUID uuid) {
        CachedPlayer cached = players.get(uuid);

        if (cached != null) {
            return cached;
        }

        // The console owns admin lands; no player of the server has its UUID.
        if (uuid.equals(LandsDataManager.CONSOLE_UUID)) {
            return new CachedPlayer(uuid, Bukkit.getConsoleSender().getName(), 0L, 0L);
        }

        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        return offline.getName() != null ? remember(uuid, offline.getName(), offline.getLastPlayed()) : new CachedPlayer(uuid, null, 0L, 0L);
    }

    /**
     * The player's name, or the UUID when the name is unknown.
     */
    @NotNull
    public String getName(@NotNull UUID uuid) {
        return getOfflineData(uuid).getName();
    }

    /**
     * The UUID of a player's name, regardless of case; null when no such player is known. With
     * {@code onlineOnly}, only online players count.
     */
    @Nullable
    public UUID getUUID(@NotNull String name, boolean onlineOnly) {
        Player online = Bukkit.getPlayerExact(name);

        if (online != null) {
            return online.getUniqueId();
        }

        if (onlineOnly) {
            return null;
        }

        UUID uuid = byName.get(name.toLowerCase());

        if (uuid == null) {
            // A name given as a UUID.
            try {
                uuid = UUID.fromString(name);
            } catch (IllegalArgumentException ignored) {
            }
        }

        return uuid;
    }

    /**
     * What is known of the player of a name (or of a UUID written out), or null when no such
     * player is known.
     */
    @Nullable
    public CachedPlayer findPlayer(@NotNull String name) {
        UUID uuid = getUUID(name, false);
        return uuid == null ? null : getOfflineData(uuid);
    }

    @NotNull
    public ItemStack getHead(@NotNull UUID uuid) {
        return getOfflineData(uuid).getHead();
    }

    @NotNull
    public OfflinePlayer getOfflinePlayer(@NotNull UUID uuid) {
        return Bukkit.getOfflinePlayer(uuid);
    }
}
