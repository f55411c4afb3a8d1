package me.selsarel.lands.api.land;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.api.nation.invite.NationInvite;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.player.TrustedPlayer;
import me.selsarel.lands.api.role.system.SystemFlagStates;

import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A land: chunks claimed in one or more worlds, split into areas, with members and roles.
 */
public interface Land extends MemberHolder {

    LandType getLandType();

    /**
     * The nation the land is in, or null.
     */
    @Nullable Nation getNation();

    Collection<? extends NationInvite> getNationInvites();

    /**
     * The category the land is in, or null.
     */
    @Nullable LandCategory getCategory();

    /**
     * The number of chunks claimed.
     */
    int getSize();

    int getMaxChunks();

    int getMaxMembers();

    /**
     * The upkeep the land pays per collection.
     */
    double getUpkeepCosts();

    Collection<? extends Container> getContainers();

    /**
     * The part of the land in the world, or null if it has none there.
     */
    @Nullable Container getContainer(@NotNull World world);

    /**
     * The chunks claimed in the world, or null if the land has none there.
     */
    @Nullable Collection<ChunkCoordinate> getChunks(@NotNull World world);

    boolean hasChunk(@NotNull World world, int x, int z);

    /**
     * Claims the chunk for the land.
     */
    CompletableFuture<Boolean> claimChunk(@Nullable LandPlayer player, @NotNull World world, int x, int z);

    /**
     * The area of the land at the location, or null if the land has none there.
     */
    @Nullable Area getArea(@NotNull Location location);

    @Nullable Area getArea(@NotNull String name);

    boolean hasArea(@NotNull String name);

    /**
     * The area that covers all chunks of the land no sub-area covers.
     */
    Area getDefaultArea();

    Collection<? extends LandArea> getSubAreas(@NotNull World world);

    @Nullable TrustedPlayer getTrustedPlayer(@NotNull UUID player);

    Set<UUID> getTrustedUUIDs();

    boolean trustPlayer(@NotNull UUID player);

    boolean untrustPlayer(@NotNull UUID player);

    boolean banPlayer(@NotNull UUID player);

    void unbanPlayer(@NotNull UUID player);

    boolean isBanned(UUID player);

    void setOwner(@NotNull UUID owner);

    /**
     * Whether the player has the flag in the land's default area.
     */
    boolean hasFlag(UUID player, RoleFlag flag);

    /**
     * Sets flag states for the player in the areas of the land they are not trusted in.
     */
    void setSystemFlagStates(@NotNull LandPlayer player, @NotNull SystemFlagStates states);

    void removeSystemFlagStates(@NotNull UUID player);

    /**
     * The spawn of the land, or null if none is set or its world is not loaded.
     */
    @Nullable Location getSpawn();

    void setSpawn(@Nullable Location spawn);

    /**
     * The spawn, loading its chunk first.
     */
    CompletableFuture<Location> getSpawnAsync();

    /**
     * A safe location in the land at least the distance away from other lands.
     */
    CompletableFuture<Location> getSpawnLocationAt(int minLandDistance);

    /**
     * The message shown when players walk into the land.
     */
    @Nullable String getTitleMessage(@Nullable LandPlayer player);

    void setTitleMessage(@Nullable String title);

    /**
     * Whether the land may not be attacked in a war right now.
     */
    boolean hasWarProtection();

    CompletableFuture<Boolean> delete(@Nullable LandPlayer player, @NotNull DeleteReason reason);
}
