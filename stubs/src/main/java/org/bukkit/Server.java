// Stand-in for the Bukkit server API (org.bukkit.Server); the stand-in server is standin.StandInServer.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Server {
    @NotNull String getName();

    @NotNull String getServerName();

    /** The server's own version, with the game version in "(MC: x.y.z)". */
    @NotNull String getVersion();

    /** The API version, e.g. "1.19.4-R0.1-SNAPSHOT". */
    @NotNull String getBukkitVersion();

    @NotNull Logger getLogger();

    @NotNull PluginManager getPluginManager();

    @NotNull BukkitScheduler getScheduler();

    @NotNull ServicesManager getServicesManager();

    @NotNull ScoreboardManager getScoreboardManager();

    @NotNull ItemFactory getItemFactory();

    @NotNull ConsoleCommandSender getConsoleSender();

    @NotNull Collection<? extends Player> getOnlinePlayers();

    /** An online player whose name is the given one or, failing that, starts with it. */
    @Nullable Player getPlayer(@NotNull String name);

    @Nullable Player getPlayer(@NotNull UUID uuid);

    @Nullable Player getPlayerExact(@NotNull String name);

    @NotNull OfflinePlayer getOfflinePlayer(@NotNull String name);

    @NotNull OfflinePlayer getOfflinePlayer(@NotNull UUID uuid);

    OfflinePlayer @NotNull [] getOfflinePlayers();

    @Nullable World getWorld(@NotNull String name);

    @Nullable World getWorld(@NotNull UUID uid);

    @NotNull List<World> getWorlds();

    boolean isPrimaryThread();

    boolean dispatchCommand(@NotNull CommandSender sender, @NotNull String commandLine);

    int broadcastMessage(@NotNull String message);

    @Nullable Recipe getRecipe(@NotNull NamespacedKey key);

    /** Adds a recipe; false when its key is taken. */
    boolean addRecipe(@NotNull ShapedRecipe recipe);

    /** The plugin message channels. */
    @NotNull Messenger getMessenger();

    @NotNull Inventory createInventory(@Nullable InventoryHolder owner, int size, @NotNull String title);

    @Nullable PluginCommand getPluginCommand(@NotNull String name);

    @NotNull CommandMap getCommandMap();

    /** A bar shown to no one until players are added to it. */
    @NotNull BossBar createBossBar(@NotNull String title, @NotNull BarColor color, @NotNull BarStyle style);

    @NotNull PlayerProfile createPlayerProfile(@Nullable UUID uuid, @Nullable String name);

    int getViewDistance();
}
