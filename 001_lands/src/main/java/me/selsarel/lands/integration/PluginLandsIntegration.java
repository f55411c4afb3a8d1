/*
 * Exposes the plugin's lands, nations, areas, players and related services to another plugin
 * through the LandsIntegration interface. Most lookups resolve the current storage from
 * Lands.getPlugin() on each call and pass straight through to it, while flag and level services
 * come from the APIHandler singleton. The only state kept is the plugin that asked for the
 * integration, which names the integration and decides equality. Deferred work, such as installing
 * a war handler, is queued through onLoad against this instance.
 */
package me.selsarel.lands.integration;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.utils.PluginScheduler;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.LandsIntegration;
import me.selsarel.lands.api.configuration.Configuration;
import me.selsarel.lands.api.flags.FlagRegistry;
import me.selsarel.lands.api.handler.APIHandler;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.LandWorld;
import me.selsarel.lands.api.levels.LevelsHandler;
import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.player.OfflinePlayer;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.api.sorting.SortingContext;
import me.selsarel.lands.api.war.storage.WarHandler;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.command.subcommands.WildCommand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.data.AbstractLandsStorage;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PluginLandsIntegration implements LandsIntegration {
    /**
     * The calling plugin, not Lands itself; getName and getPlugin report it, and equals and
     * hashCode compare by it.
     */
    private final Plugin plugin;

    public PluginLandsIntegration(Plugin plugin) {
        Objects.requireNonNull(plugin, "Plugin can't be null.");
        this.plugin = plugin;
    }

    @Override
    public void setWarHandler(@Nullable WarHandler handler) {
        // The handler is installed on Lands only when the queued task runs, not at call time; a
        // null handler is passed through as given.
        onLoad(() -> Lands.getPlugin().setWarHandler(handler));
    }

    @NotNull
    @Override
    public Configuration getConfig() {
        return LandsConfig.getInstance();
    }

    /**
     * Looked up on every call rather than cached, so callers reach whatever storage Lands holds at
     * that moment.
     */
    private AbstractLandsStorage getDatabase2() {
        return Lands.getPlugin().getDatabase();
    }

    @Override
    public boolean canPvP(@NotNull Player player, @NotNull Player other, @NotNull Location location, boolean both, boolean defaultWilderness) {
        return getDatabase2().canAttack(player, other, location, both, defaultWilderness);
    }

    @Override
    public boolean equals(Object other) {
        // Equality rests only on the owning plugin, so two integrations created for the same
        // plugin compare equal, even if they are different LandsIntegration classes; hashCode uses
        // the same plugin to stay consistent.
        if (!(other instanceof LandsIntegration)) return false;

        return ((LandsIntegration) other).getPlugin().equals(getPlugin());
    }

    @Override
    public int hashCode() {
        return getPlugin().hashCode();
    }

    @Override
    @Nullable
    public Area getArea(@NotNull Location location) {
        Objects.requireNonNull(location);
        return getDatabase2().getAreaAt(location);
    }

    @Override
    @Nullable
    public Area getUnloadedArea(@NotNull Location location) {
        Objects.requireNonNull(location);

        // Unlike getArea, this goes to the world's container directly; a world with no claim data
        // yields null.
        ClaimedWorld world = getDatabase2().getWorldData(location.getWorld());
        if (world == null) return null;

        // block coordinates to chunk coordinates
        LandContainer container = world.getContainer(location.getBlockX() >> 4, location.getBlockZ() >> 4, true);
        // Null when that chunk has no container. The shift floors negative values, so block (-17,
        // 5) looks in chunk (-2, 0).
        if (container == null) return null;

        return container.getRegionAt(location);
    }

    @NotNull
    @Override
    public FlagRegistry getFlagRegistry() {
        return APIHandler.getInstance().getFlagRegistry();
    }

    @Nullable
    @Override
    public Land getLandByChunk(@NotNull World world, int x, int z) {
        return getDatabase2().getLandAt(world, x, z);
    }

    @Nullable
    @Override
    public Land getLandByUnloadedChunk(@NotNull World world, int x, int z) {
        // Unlike getUnloadedArea, x and z here are already chunk coordinates and go to the
        // container with no block-to-chunk shift.
        ClaimedWorld w = getDatabase2().getWorldData(world);

        if (w == null) return null;

        LandContainer container = w.getContainer(x, z, true);
        return container == null ? null : container.getLand2();
    }

    @Nullable
    @Override
    public Land getLandById(int id) {
        return getDatabase2().getLandById(id);
    }

    @Nullable
    @Override
    public Land getLandByName(@NotNull String name) {
        return getDatabase2().getLandByName(name);
    }

    @Nullable
    @Override
    public LandPlayer getLandPlayer(@NotNull UUID uuid) {
        return getDatabase2().getCachedPlayer(uuid);
    }

    @Nullable
    @Override
    public LandWorld getWorld(@NotNull World world) {
        return getDatabase2().getWorldData(world);
    }

    @NotNull
    @Override
    public Collection<Land> getLands() {
        // Unchecked cast of the storage's collection; this method hands it out without copying.
        return (Collection<Land>) getDatabase2().getLandCollection();
    }

    @NotNull
    @Override
    public LevelsHandler getLevelsHandler() {
        return APIHandler.getInstance().getLevelsHandler();
    }

    @Nullable
    @Override
    public Long getPlayerCooldown(@NotNull UUID uuid, @NotNull PlayerCooldown playerCooldown) {
        // Reaches the same storage as getDatabase2, only without the helper.
        return Lands.getPlugin().getDatabase().getCooldown(uuid, playerCooldown);
    }

    @NotNull
    @Override
    public String getName() {
        // Reports the calling plugin passed to the constructor, not Lands.
        return plugin.getName();
    }

    @Nullable
    @Override
    public Nation getNationById(int id) {
        return getDatabase2().findNationById(id);
    }

    @Nullable
    @Override
    public Nation getNationByName(@NotNull String name) {
        Objects.requireNonNull(name);
        return getDatabase2().getNationByName(name);
    }

    @NotNull
    @Override
    public Collection<Nation> getNations() {
        return (Collection<Nation>) getDatabase2().getNationCollection();
    }

    @NotNull
    @Override
    public CompletableFuture<OfflinePlayer> getOfflineLandPlayer(@NotNull UUID uuid) {
        Objects.requireNonNull(uuid);
        return getDatabase2().getOfflinePlayer(uuid);
    }

    @NotNull
    @Override
    public Plugin getPlugin() {
        return plugin;
    }

    @Nullable
    @Override
    public SortingContext<?> getSortingContext(@NotNull String id) {
        Objects.requireNonNull(id, "Id can't be null");
        return Lands.getPlugin().getSortingTask().getContext(id);
    }

    @Override
    public void onLoad(@NotNull Runnable runnable) {
        Objects.requireNonNull(runnable);
        // Hands this integration to the scheduler along with the task, tying the task to the
        // calling plugin's integration.
        PluginScheduler.getInstance().runOnLoad(this, runnable);
    }

    @Override
    public void randomTeleport(@NotNull LandPlayer player, @NotNull World world) {
        Objects.requireNonNull(player);
        Objects.requireNonNull(world);

        // The cast requires the LandPlayer to be the plugin's own PlayerLandData; any other
        // implementation throws ClassCastException here.
        WildCommand.startSearch((PlayerLandData) player, world, false);
    }
}
