package me.selsarel.lands.data;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.core.database.config.DatabaseConfig;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.UhzX.RLHXh.invite.NationImpl;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.OnlineLandPlayer;
import me.selsarel.lands.util2.KeyValuePair;
import me.selsarel.lands.util2.UlidValue;
import me.selsarel.lands.war.declaration.UnilateralWarDeclaration;
import me.selsarel.lands.api.player.OfflinePlayer;
import me.selsarel.lands.api.war.War;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LandsDatabase {
    @Nullable
    LandContainer getMemberRole(@NotNull ClaimedLand landData, @NotNull LandWorldImpl landWorld);

    void addMember(@NotNull ClaimedLand landData, @NotNull LandWorldImpl landWorld);

    @NotNull
    CompletableFuture<OfflinePlayer> getOfflinePlayer(@NotNull UUID uuid);

    DatabaseConfig.DatabaseType getSettings();

    void saveLand(@NotNull LandWorldImpl area, boolean unload);

    void removePlayer(@NotNull ClaimedLand landData);

    @NotNull
    CompletableFuture<ClaimedLand> fetchPlayerAsync(@NotNull UlidValue areaUUID, int x);

    /**
     * This takes the same key pair, areaUUID and x, as fetchPlayerAsync, but answers at once and
     * may return null.
     */
    @Nullable
    ClaimedLand getPlayer(@NotNull UlidValue areaUUID, int x);

    @NotNull
    CompletableFuture<Void> deletePlayersAsync(@NotNull ClaimedLand... landData);

    @Nullable
    NationImpl getClaimAt(@NotNull UlidValue areaUUID, int x);

    CompletableFuture<UnilateralWarDeclaration> loadClaimsAsync(@NotNull UlidValue areaUUID, @NotNull UlidValue mailUID);

    /**
     * This is keyed by the same pair as loadClaimsAsync and may return null.
     */
    @Nullable
    UnilateralWarDeclaration getCachedClaim(@NotNull UlidValue areaUUID, @NotNull UlidValue mailUID);

    @NotNull
    CompletableFuture<NationImpl> loadAreaAsync(@NotNull UlidValue areaUUID, int x);

    void removeWars(War... war);

    @NotNull
    CompletableFuture<Void> saveWarsAsync(War... war);

    void saveClaims(UnilateralWarDeclaration... claims);

    @NotNull
    CompletableFuture<Void> deleteClaimsAsync(UnilateralWarDeclaration... claims);

    void unloadArea(@NotNull UlidValue areaUUID, int x);

    void saveAreas(NationImpl... areas);

    void savePlayers(@NotNull ClaimedLand... landData);

    void deleteArea(@NotNull NationImpl area);

    CompletableFuture<Void> moveAsync(AbstractMemberHolder currentHolder, AbstractMemberHolder newHolder);

    void flushCache();

    void recordChange(@NotNull String changeType, @NotNull UlidValue areaUUID, @NotNull UlidValue mailUID, int x);

    void evictArea(@NotNull UlidValue areaUUID, int x);

    void evictPlayer(@NotNull UUID uuid);

    CompletableFuture<Void> copyAsync(AbstractMemberHolder source, AbstractMemberHolder destination);

    /**
     * Each entry has a UUID key, which KeyValuePair rejects if null, and a String value that may
     * be null.
     */
    @NotNull
    Collection<KeyValuePair<UUID, String>> getNameEntries();

    @Nullable
    OnlineLandPlayer getUserData(@NotNull UUID uniqueId);
}
