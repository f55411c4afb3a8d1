// Stand-in for the Bukkit server API (org.bukkit.Bukkit): static access to the one running server.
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

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /** Set once by the server when it starts; a second server replaces the first (tests). */
    public static void setServer(@NotNull Server newServer) {
        // A second call simply replaces the server here, unlike Bukkit, which throws
        // UnsupportedOperationException once a server is set and logs the server version when it
        // is first set.
        server = newServer;
    }

    public static Server getServer() {
        return server;
    }

    public static @NotNull String getVersion() {
        return server.getVersion();
    }

    public static @NotNull String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static Logger getLogger() {
        return server.getLogger();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    public static ScoreboardManager getScoreboardManager() {
        return server.getScoreboardManager();
    }

    public static ItemFactory getItemFactory() {
        return server.getItemFactory();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static @Nullable Player getPlayer(@NotNull String name) {
        return server.getPlayer(name);
    }

    public static @Nullable Player getPlayer(@NotNull UUID uuid) {
        return server.getPlayer(uuid);
    }

    public static @Nullable Player getPlayerExact(@NotNull String name) {
        return server.getPlayerExact(name);
    }

    public static @NotNull OfflinePlayer getOfflinePlayer(@NotNull String name) {
        return server.getOfflinePlayer(name);
    }

    public static @NotNull OfflinePlayer getOfflinePlayer(@NotNull UUID uuid) {
        return server.getOfflinePlayer(uuid);
    }

    public static OfflinePlayer[] getOfflinePlayers() {
        return server.getOfflinePlayers();
    }

    public static @Nullable World getWorld(@NotNull String name) {
        return server.getWorld(name);
    }

    public static @Nullable World getWorld(@NotNull UUID uid) {
        return server.getWorld(uid);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static boolean dispatchCommand(@NotNull CommandSender sender, @NotNull String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static int broadcastMessage(@NotNull String message) {
        return server.broadcastMessage(message);
    }

    public static @Nullable Recipe getRecipe(@NotNull NamespacedKey key) {
        return server.getRecipe(key);
    }

    public static boolean addRecipe(@NotNull ShapedRecipe recipe) {
        return server.addRecipe(recipe);
    }

    public static @NotNull Messenger getMessenger() {
        return server.getMessenger();
    }

    public static @NotNull Inventory createInventory(@Nullable InventoryHolder owner, int size, @NotNull String title) {
        return server.createInventory(owner, size, title);
    }

    public static @Nullable PluginCommand getPluginCommand(@NotNull String name) {
        return server.getPluginCommand(name);
    }

    public static @NotNull CommandMap getCommandMap() {
        return server.getCommandMap();
    }

    public static @NotNull BossBar createBossBar(@NotNull String title, @NotNull BarColor color, @NotNull BarStyle style) {
        return server.createBossBar(title, color, style);
    }

    public static @NotNull PlayerProfile createPlayerProfile(@Nullable UUID uuid, @Nullable String name) {
        return server.createPlayerProfile(uuid, name);
    }

    public static int getViewDistance() {
        return server.getViewDistance();
    }
}
