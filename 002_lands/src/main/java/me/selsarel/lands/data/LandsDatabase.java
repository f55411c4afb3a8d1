/*
 * Declares the storage contract for lands, nations, war declarations, wars, per-world land
 * containers, member-holder relations and player records. Lookups are keyed by a UlidValue plus an
 * int, or by a player UUID. Many of them come in pairs: a blocking form that may return null, and
 * a form that returns a CompletableFuture. Save methods take varargs, so several objects can be
 * written in one call.
 */
package me.selsarel.lands.data;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.util.EventUtils.DatabaseType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.OnlineLandPlayer;
import me.selsarel.lands.util.KeyValuePair;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.war.declaration.UnilateralWarDeclaration;
import me.selsarel.lands.api.player.OfflinePlayer;
import me.selsarel.lands.api.war.War;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LandsDatabase {
    /**
     * Nullable, so callers must handle the case where no container comes back for this land in the
     * given world.
     */
    @Nullable
    LandContainer getContainer(@NotNull ClaimedLand landData, @NotNull LandWorldImpl landWorld);

    void updateLandWorldContainer(@NotNull ClaimedLand landData, @NotNull LandWorldImpl landWorld);

    /**
     * The returned future is itself never null; the player arrives through it, so callers chain on
     * the result rather than expect a direct value.
     */
    @NotNull
    CompletableFuture<OfflinePlayer> getOfflinePlayer(@NotNull UUID uuid);

    DatabaseType getSettings();

    void loadContainers(@NotNull LandWorldImpl area, boolean unload);

    void saveLand(@NotNull ClaimedLand landData);

    /**
     * The future is declared non-null, but the land it completes with carries no annotation, so a
     * missing land is not ruled out.
     */
    @NotNull
    CompletableFuture<ClaimedLand> getLandAsync(@NotNull UlidValue areaUUID, int x);

    /**
     * This takes the same key pair, areaUUID and x, as getLandAsync, but answers at once and
     * may return null.
     */
    @Nullable
    ClaimedLand getLand(@NotNull UlidValue areaUUID, int x);

    @NotNull
    CompletableFuture<Void> saveLandsAsync(@NotNull ClaimedLand... landData);

    @Nullable
    NationImpl getNation(@NotNull UlidValue areaUUID, int x);

    /**
     * Uses the same pair of ids as getWarDeclaration but answers through a future; unlike most
     * async methods here, it is not annotated NotNull.
     */
    CompletableFuture<UnilateralWarDeclaration> loadClaimsAsync(@NotNull UlidValue areaUUID, @NotNull UlidValue mailUID);

    @Nullable
    UnilateralWarDeclaration getWarDeclaration(@NotNull UlidValue areaUUID, @NotNull UlidValue mailUID);

    /**
     * Asynchronous counterpart of getNation, keyed by the same areaUUID and int pair.
     */
    @NotNull
    CompletableFuture<NationImpl> getNationAsync(@NotNull UlidValue areaUUID, int x);

    void saveWars(War... war);

    @NotNull
    CompletableFuture<Void> saveWarsAsync(War... war);

    void saveDeclarations(UnilateralWarDeclaration... claims);

    @NotNull
    CompletableFuture<Void> saveClaimsAsync(UnilateralWarDeclaration... claims);

    void unloadArea(@NotNull UlidValue areaUUID, int x);

    void saveNations(NationImpl... areas);

    void saveLands(@NotNull ClaimedLand... landData);

    void saveNation(@NotNull NationImpl area);

    CompletableFuture<Void> saveRelationAsync(AbstractMemberHolder currentHolder, AbstractMemberHolder newHolder);

    void flushCache();

    /**
     * A container is addressed here by a change type string, two ids and an int, more than the
     * area key pair used by the other methods.
     */
    void deleteContainer(@NotNull String changeType, @NotNull UlidValue areaUUID, @NotNull UlidValue mailUID, int x);

    void evictArea(@NotNull UlidValue areaUUID, int x);

    void evictPlayer(@NotNull UUID uuid);

    CompletableFuture<Void> deleteRelationAsync(AbstractMemberHolder source, AbstractMemberHolder destination);

    /**
     * Each entry pairs a UUID key, which KeyValuePair requires to be non-null, with a name value
     * that may be null.
     */
    @NotNull
    Collection<KeyValuePair<UUID, String>> getNameEntries();

    /**
     * Nullable, so callers must check the result before use.
     */
    @Nullable
    OnlineLandPlayer getUserData(@NotNull UUID uniqueId);
}
