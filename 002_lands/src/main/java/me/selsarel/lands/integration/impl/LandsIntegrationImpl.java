/*
 * Per-plugin API handle through which other plugins read and change land data. Most lookups
 * forward to the plugin's data manager, fetched anew on each call, and cast API types such as ULID
 * to internal ones. Registries and configuration come from the APIHandler and LandsConfiguration
 * singletons. The only state held per instance is the owning plugin, which alone decides equality
 * and hash, and an optional inbox message provider. Setting the war handler is deferred through
 * onLoad to IntegrationManager.runWhenLoaded.
 */
package me.selsarel.lands.integration.impl;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.command.WildCommand;
import me.selsarel.lands.config.api.provider.LandsConfiguration;
import me.selsarel.lands.Lands;
import me.selsarel.lands.util.IntegrationManager;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.api.LandsIntegration;
import me.selsarel.lands.api.applicationframework.util.ULID;
import me.selsarel.lands.api.configuration.Configuration;
import me.selsarel.lands.api.flags.FlagRegistry;
import me.selsarel.lands.api.handler.APIHandler;
import me.selsarel.lands.api.inbox.InboxMessageProvider;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.LandWorld;
import me.selsarel.lands.api.levels.LevelsHandler;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.player.OfflinePlayer;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.api.sorting.SortingContext;
import me.selsarel.lands.api.war.storage.WarHandler;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandsIntegrationImpl implements LandsIntegration {
    /**
     * Identity of this integration: equals, hashCode and getName all derive from it, and the
     * constructor rejects null.
     */
    private final Plugin plugin;
    /**
     * Stays null until a plugin sets one, and inboxMessageOf in the factory refuses integrations
     * where it is still null.
     */
    @Nullable
    private InboxMessageProvider inboxMessageProvider;

    public LandsIntegrationImpl(@NotNull Plugin plugin) {
        Objects.requireNonNull(plugin, "Plugin can't be null.");
        this.plugin = plugin;
    }


    @Override
    public void setWarHandler(@Nullable WarHandler handler) {
        // Wrapped in onLoad, so the handler reaches the main plugin through
        // IntegrationManager.runWhenLoaded rather than being set right away.
        onLoad(() -> Lands.getPlugin().setWarHandler(handler));
    }

    @Override
    @Nullable
    public InboxMessageProvider getInboxMessageProvider() {
        return inboxMessageProvider;
    }

    @Override
    public void setInboxMessageProvider(@Nullable InboxMessageProvider inboxMessageProvider) {
        this.inboxMessageProvider = inboxMessageProvider;
    }

    @Override
    @NotNull
    public Configuration getConfiguration() {
        return LandsConfiguration.getInstance();
    }

    /**
     * Fetched through Lands.getPlugin() on every call instead of being cached in a field.
     */
    private LandsDataManager database() {
        return Lands.getPlugin().getDatabase();
    }

    @Override
    public boolean canPvP(@NotNull Player attacker, @NotNull Player defender, @NotNull Location location, boolean pointsInTerritories, boolean force) {
        return database().canDamage(attacker, defender, location, pointsInTerritories, force);
    }

    @Override
    public boolean equals(Object obj) {
        // Any LandsIntegration with an equal plugin counts as equal, not just this class. This
        // matches hashCode, which uses the plugin alone.
        if (!(obj instanceof LandsIntegration)) {
            return false;
        }

        LandsIntegration actual = (LandsIntegration) obj;
        return actual.getPlugin().equals(this.getPlugin());
    }

    @Override
    public int hashCode() {
        return this.getPlugin().hashCode();
    }

    @Override
    @Nullable
    public Area getArea(@NotNull Location location) {
        Objects.requireNonNull(location);
        return database().getAreaAt(location);
    }

    @Override
    @Nullable
    public Area getUnloadedArea(@NotNull Location location) {
        Objects.requireNonNull(location);
        // A world without Lands data gives null rather than an exception.
        LandWorldImpl world = database().getWorld(location.getWorld());
        if (world == null) return null;

        // Block coordinates become chunk coordinates by shifting right by 4, e.g. block z = -17
        // lands in chunk -2.
        LandContainer cont_ = world.getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4, true);
        return cont_ == null ? null : cont_.getAreaAt(location);
    }

    @Override
    @NotNull
    public FlagRegistry getFlagRegistry() {
        return APIHandler.getInstance().getFlagRegistry();
    }

    @Override
    @Nullable
    public Land getLandByChunk(@NotNull World world, int x, int z) {
        return database().getLandInChunk(world, x, z);
    }

    @Override
    @Nullable
    public Land getLandByUnloadedChunk(@NotNull World world, int x, int z) {
        // The world is resolved first; an unknown world gives null before any chunk lookup.
        LandWorldImpl world_ = database().getWorld(world);

        if (world_ == null) {
            return null;
        }

        LandContainer cont_ = world_.getChunkAt(x, z, true);
        // The container's land data is what is returned as the Land.
        return cont_ == null ? null : cont_.getLandData();
    }

    @Override
    @Nullable
    public Land getLandById(int id) {
        return database().getLandById(id);
    }

    @Override
    @Nullable
    public Land getLandByULID(@NotNull ULID ulid) {
        // The ULID is cast to UlidValue, so only this plugin's ULID implementation is accepted;
        // any other throws a ClassCastException.
        return database().getLandByKey((UlidValue) ulid);
    }

    @Override
    @Nullable
    public MemberHolder getMemberholderByULID(@NotNull ULID ulid) {
        return database().getHolder((UlidValue) ulid);
    }

    @Override
    @Nullable
    public Land getLandByName(@NotNull String land) {
        return database().getLandByName(land);
    }

    @Override
    @Nullable
    public LandPlayer getLandPlayer(@NotNull UUID uuid) {
        return database().getPlayerData(uuid);
    }

    @Override
    @Nullable
    public LandWorld getWorld(@NotNull World world) {
        return database().getWorld(world);
    }

    @Override
    @NotNull
    public Collection<Land> getLands() {
        // Unchecked cast of the manager's collection to Collection<Land>; it is returned as given,
        // not copied here.
        return (Collection<Land>) database().getLandsAsLands();
    }

    @Override
    @NotNull
    public LevelsHandler getLevelsHandler() {
        return APIHandler.getInstance().getLevelsHandler();
    }

    @Override
    @Nullable
    public Long getPlayerCooldown(@NotNull UUID uuid, @NotNull PlayerCooldown playerCooldown) {
        // Reads the cooldown straight from the plugin's data manager, the same one database()
        // returns.
        return Lands.getPlugin().getDatabase().getCooldown(uuid, playerCooldown);
    }

    @Override
    @NotNull
    public String getName() {
        // The integration's name is the owning plugin's name.
        return this.plugin.getName();
    }

    @Override
    @Nullable
    public Nation getNationById(int id) {
        return database().getNationById(id);
    }

    @Override
    @Nullable
    public Nation getNationByULID(@NotNull ULID ulid) {
        // Same UlidValue cast rule as the land lookup by ULID.
        return database().getNationByKey((UlidValue) ulid);
    }

    @Override
    @Nullable
    public Nation getNationByName(@NotNull String name) {
        // Unlike the land lookup by name, a null name is rejected here before reaching the data
        // manager.
        Objects.requireNonNull(name);
        return database().getNationByName(name);
    }

    @Override
    @NotNull
    public Collection<Nation> getNations() {
        // Unchecked cast of the manager's nation collection to Collection<Nation>.
        return (Collection<Nation>) database().getNationsAsNations();
    }

    @Override
    @NotNull
    public CompletableFuture<OfflinePlayer> getOfflineLandPlayer(@NotNull UUID uuid) {
        Objects.requireNonNull(uuid);
        // Offline player data is delivered through a future from the data manager rather than
        // returned directly.
        return database().getOfflinePlayer(uuid);
    }

    @NotNull
    @Override
    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    @Nullable
    public SortingContext<?> getSortingContext(@NotNull String id) {
        Objects.requireNonNull(id, "Id can't be null");
        // The id selects a context in the plugin's sorting task; the method is annotated to allow
        // a null result.
        return Lands.getPlugin().getSortingTask().getContext(id);
    }

    @Override
    public void onLoad(@NotNull Runnable runnable) {
        Objects.requireNonNull(runnable);
        // The runnable is registered with this integration as the key in
        // IntegrationManager.runWhenLoaded, which decides when it runs.
        IntegrationManager.getInstance().runWhenLoaded(this, runnable);
    }

    @Override
    public CompletableFuture<Location> randomTeleport(@NotNull LandPlayer player, @NotNull World world) {
        Objects.requireNonNull(player);
        Objects.requireNonNull(world);
        // The player is cast to LandPlayerBase and the search is delegated to WildCommand, whose
        // future gives the location found.
        return WildCommand.findRandomLocation((LandPlayerBase) player, world, false);
    }
}
