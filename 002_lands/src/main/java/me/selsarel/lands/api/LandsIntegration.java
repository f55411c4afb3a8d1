package me.selsarel.lands.api;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.api.applicationframework.util.ULID;
import me.selsarel.lands.api.configuration.Configuration;
import me.selsarel.lands.api.flags.FlagRegistry;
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

/**
 * What another plug-in gets to talk to Lands: one integration per plug-in, made by the
 * {@link me.selsarel.lands.api.handler.LandsIntegrationFactory}.
 */
public interface LandsIntegration {

    @NotNull Plugin getPlugin();

    @NotNull String getName();

    /**
     * Runs the task once Lands has loaded its data; at once if it already has.
     */
    void onLoad(@NotNull Runnable runnable);

    @NotNull Configuration getConfiguration();

    @NotNull FlagRegistry getFlagRegistry();

    @NotNull LevelsHandler getLevelsHandler();

    @Nullable InboxMessageProvider getInboxMessageProvider();

    void setInboxMessageProvider(@Nullable InboxMessageProvider inboxMessageProvider);

    /**
     * Replaces the plug-in's own war handling; null hands it back.
     */
    void setWarHandler(@Nullable WarHandler handler);

    boolean canPvP(@NotNull Player attacker, @NotNull Player defender, @NotNull Location location, boolean pointsInTerritories, boolean force);

    @Nullable Area getArea(@NotNull Location location);

    /**
     * Like {@link #getArea(Location)}, but also finds the area where the chunk is not loaded.
     */
    @Nullable Area getUnloadedArea(@NotNull Location location);

    @Nullable Land getLandByChunk(@NotNull World world, int x, int z);

    @Nullable Land getLandByUnloadedChunk(@NotNull World world, int x, int z);

    @Nullable Land getLandById(int id);

    @Nullable Land getLandByULID(@NotNull ULID ulid);

    @Nullable Land getLandByName(@NotNull String land);

    @NotNull Collection<Land> getLands();

    @Nullable MemberHolder getMemberholderByULID(@NotNull ULID ulid);

    @Nullable Nation getNationById(int id);

    @Nullable Nation getNationByULID(@NotNull ULID ulid);

    @Nullable Nation getNationByName(@NotNull String name);

    @NotNull Collection<Nation> getNations();

    @Nullable LandPlayer getLandPlayer(@NotNull UUID uuid);

    @NotNull CompletableFuture<OfflinePlayer> getOfflineLandPlayer(@NotNull UUID uuid);

    @Nullable LandWorld getWorld(@NotNull World world);

    /**
     * Time until the cooldown ends, or null if the player has none.
     */
    @Nullable Long getPlayerCooldown(@NotNull UUID uuid, @NotNull PlayerCooldown playerCooldown);

    @Nullable SortingContext<?> getSortingContext(@NotNull String id);

    /**
     * Looks for a safe random location in the world for the player.
     */
    CompletableFuture<Location> randomTeleport(@NotNull LandPlayer player, @NotNull World world);
}
