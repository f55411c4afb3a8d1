package me.selsarel.lands.player;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the name cache knows of a player: name, when they were last online and how long they have
 * played. Online players are read live from the server.
 */
public class CachedPlayer {

    private final UUID uuid;
    @Nullable
    private volatile String name;
    // Milliseconds since the epoch; 0 when unknown.
    private volatile long lastLogout;
    // Playtime in seconds up to the last logout.
    private volatile long playtime;

    public CachedPlayer(@NotNull UUID uuid, @Nullable String name, long lastLogout, long playtime) {
        this.uuid = uuid;
        this.name = name;
        this.lastLogout = lastLogout;
        this.playtime = playtime;
    }

    @NotNull
    public UUID getUuid() {
        return uuid;
    }

    /**
     * The player's name, or the UUID when the name is unknown.
     */
    @NotNull
    public String getName() {
        String known = name;
        return known != null ? known : uuid.toString();
    }

    public boolean hasName() {
        return name != null;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    @Nullable
    private Player online() {
        return Bukkit.getPlayer(uuid);
    }

    public boolean isOnline() {
        return online() != null;
    }

    /**
     * When the player last left, in milliseconds; with {@code now} true an online player gives
     * the current time. 0 when unknown.
     */
    public long getLastLogout(boolean now) {
        return now && isOnline() ? System.currentTimeMillis() : lastLogout;
    }

    /**
     * When the player was last online: now for an online player, else the last logout.
     */
    public long getLastOnline() {
        return getLastLogout(true);
    }

    public long getLastSeen() {
        return getLastOnline();
    }

    /**
     * The playtime in the unit: live for an online player, else as of the last logout.
     */
    public long getPlaytime(@NotNull TimeUnit unit) {
        Player player = online();
        long seconds = player != null ? player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20L : playtime;
        return unit.convert(seconds, TimeUnit.SECONDS);
    }

    /**
     * Records a logout: the time and the playtime reached.
     */
    public void update(@NotNull Player player) {
        this.name = player.getName();
        this.playtime = player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20L;
        this.lastLogout = System.currentTimeMillis();
    }

    /**
     * The player's head.
     */
    @NotNull
    public ItemStack getHead() {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);

        if (head.getItemMeta() instanceof SkullMeta meta) {
            OfflinePlayer owner = Bukkit.getOfflinePlayer(uuid);
            meta.setOwningPlayer(owner);
            meta.setDisplayName(getName());
            head.setItemMeta(meta);
        }

        return head;
    }

    @NotNull
    public ItemStack getIcon() {
        return getHead();
    }
}
