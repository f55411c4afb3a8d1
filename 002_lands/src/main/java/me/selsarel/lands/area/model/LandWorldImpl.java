/*
 * Holds the claim state of one Bukkit world: a table of ChunkManager regions, each covering 32 by
 * 32 chunks, through which block and chunk coordinates are resolved to LandContainer entries and
 * then to areas and lands. Permission queries first look up the area at a location and hand the
 * question to it; where no area exists, the world's own role and natural flag sets, bypass
 * permissions and the claim integration's regions decide. Chunk entries are added, cached and
 * removed through addChunk, setChunk, setChunkSynced and scheduleChunkUpdate, two of which insist
 * on the server's main thread. Flag edits mark the world as changed, and save clears that mark
 * once the database write completes.
 */
package me.selsarel.lands.area.model;

import com.google.common.collect.HashBasedTable;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.util.SpawnUtil;
import me.selsarel.lands.Lands;
import me.selsarel.lands.framework.holder.world.LandWorldAccess;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.integration.claim.LandsClaimIntegration;
import me.selsarel.lands.land.cache.ChunkManager;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.util.SpiralSearch;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.api.applicationframework.util.ULID;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.LandWorld;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandWorldImpl implements LandWorldAccess, ChangeSaveable, LandWorld {

    /**
     * Keyed by region coordinates, which are chunk coordinates shifted right by 5: chunks 0 to 31
     * on an axis share region 0, and chunk -1 falls into region -1 because the shift rounds toward
     * negative infinity.
     */
    private final HashBasedTable<Integer, Integer, ChunkManager> regions = HashBasedTable.create();
    private final @NotNull UlidValue ulid;
    private final @NotNull World world;
    public final LandsDataManager database;
    private final @NotNull String name;
    /**
     * Vertical claim bounds after clamping to the world's real height in the public constructor;
     * the protected constructor leaves both at 0.
     */
    public final int minY, maxY;
    private final LandsClaimIntegration integration = (LandsClaimIntegration) LandsClaimIntegration.getInstance();
    /**
     * Role flags granted in this world's wilderness; consulted only when no area covers the
     * location.
     */
    private Set<RoleFlag> roleFlags = Collections.emptySet();
    /**
     * Natural flags for the wilderness, read by hasNaturalFlag when no area covers the location.
     */
    private Set<NaturalFlag> naturalFlags = Collections.emptySet();
    /**
     * Time of the last completed save, first set at construction; compareToSave orders worlds by
     * it.
     */
    private long lastChangeSave = System.currentTimeMillis();
    /**
     * Change mark set by flag edits and cleared by setChangeSaveTime; the clear runs inside the
     * save future's callback, on whichever thread completes it.
     */
    private final AtomicBoolean saveChanged = new AtomicBoolean(false);

    /**
     * Builds a world with only a key and a name. Methods that read world or database depend on
     * fields this constructor leaves null, and the height range is zero.
     */
    protected LandWorldImpl(@NotNull UlidValue ulid, @NotNull String name) {
        this.ulid = ulid;
        this.world = null;
        this.database = null;
        this.minY = this.maxY = 0;
        this.name = name;
    }

    public @NotNull UUID getWorldUid() {
        return world.getUID();
    }

    @Override
    public int hashCode() {
        // Identity rests on the ULID alone, matching equals, so two instances with the same key
        // are interchangeable in hash sets and maps.
        return ulid.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof LandWorldImpl land)) {
            return false;
        }

        return land.ulid.equals(this.ulid);
    }

    /**
     * Reads the database from the plugin and clamps the configured height range to the Bukkit
     * world. Example: a configured maxY of 400 in a world whose getMaxHeight is 320 becomes 320,
     * and the shared worldHeight object is rewritten to 320 as well, so later readers of that
     * config object see the clamped value.
     */
    public LandWorldImpl(@NotNull UlidValue ulidValue, @NotNull World world, Set<RoleFlag> roleFlags, Set<NaturalFlag> naturalFlags, LandsConfig.WorldHeight worldHeight) {
        this.name = world.getName();
        this.world = world;
        this.ulid = ulidValue;

        this.database = Lands.getPlugin().getDatabase();
        this.roleFlags = roleFlags;
        this.naturalFlags = naturalFlags;

        int minY = worldHeight.minY;
        int maxY = worldHeight.maxY;

        // The lower bound is raised to the world's minimum only when the settings report a major
        // version of at least 4; otherwise a configured minY below the world floor is kept as is.
        if (LandsLogger.getLands().getSettings().version.getMajor() >= 4) {
            if (minY < world.getMinHeight()) {
                minY = world.getMinHeight();
                worldHeight.minY = minY;
            }
        }

        if (maxY > world.getMaxHeight()) {
            maxY = world.getMaxHeight();
            worldHeight.maxY = maxY;
        }

        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * Null-tolerant test used by getAdjacentLand: a missing land never qualifies, and the flag
     * check runs without notifying the player.
     */
    private static boolean hasLandClaim(@NotNull LandPlayerBase player, @Nullable ClaimedLand land) {
        return land != null && land.hasRoleFlag2(player, Flags.LAND_CLAIM, false);
    }

    /**
     * Variant for callers that only have a UUID. In the wilderness it answers from the world's
     * role flag set alone, without the integration region or always-allow checks that
     * hasRoleFlag(UUID, Location, RoleFlag) applies.
     */
    public boolean hasRoleFlagAt(@NotNull UUID player, @NotNull Location location, @NotNull RoleFlag flag) {
        AbstractArea land = getRegionAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        if (land == null) {
            return isRoleFlagSet(flag);
        } else {
            return land.hasRoleFlagWithRoles(player, flag);
        }
    }

    /**
     * Material-aware check that hasRoleFlag uses for ACTION flags. Inside an area it passes the
     * material to the area's checkRoleFlag; in the wilderness it falls back to
     * hasWildernessRoleFlag, which ignores the material.
     */
    public boolean hasRoleFlagAt(@NotNull LandPlayerBase player, @NotNull Location location, @Nullable Material material, @NotNull RoleFlag flag, boolean notify) {
        AbstractArea land = getRegionAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        if (land == null) {
            return hasWildernessRoleFlag(player, location, flag, notify);
        } else {
            return land.checkRoleFlag(player, flag, material, notify);
        }
    }

    /**
     * Check for every other flag category; inside an area it delegates to hasRoleFlag2 with the
     * caller's notify choice.
     */
    public boolean hasRoleFlagAt(@NotNull LandPlayerBase player, @NotNull Location location, @NotNull RoleFlag flag, boolean notify) {
        AbstractArea land = getRegionAt(location);
        if (land == null) {
            return hasWildernessRoleFlag(player, location, flag, notify);
        } else {
            return land.hasRoleFlag2(player, flag, notify);
        }
    }

    /**
     * Decides whether one player may hit another at a location. Inside an area, the area's
     * canAttack decides, with its third argument false. In the wilderness the checks run in order
     * and the first failure denies: the area the attacker stands in must grant ATTACK_PLAYER to
     * both players, allies are refused unless land.combat.ally-wilderness is on, a claim
     * integration region allows the hit at once, and finally both players need the wilderness
     * flag.
     */
    public boolean canAttack(LandPlayerBase attacker_land, Player attacker_player, LandPlayerBase victim_land, Player victim_player, Location location, boolean notify) {
        AbstractArea area = getRegionAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        if (area == null) { // location is in wilderness
            // The attacker may stand inside a claim while the target spot is wilderness; that
            // claim's rules still bind both players. Both checks run silently, so the only message
            // sent is the wilderness combat one.
            AbstractArea land = getRegionAt(attacker_player.getLocation());
            if (land != null && (!land.checkRoleFlag(victim_land, Flags.ATTACK_PLAYER, null, false)
                    || !land.checkRoleFlag(attacker_land, Flags.ATTACK_PLAYER, null, false))) {

                if (notify) {
                    attacker_land.sendMessage("noaccess.combat.wilderness");
                }

                return false;
            }

            if (!LandsConfig.getInstance().getBoolean("land.combat.ally-wilderness") && attacker_land.isAllyOf(victim_land)) {
                if (notify) {
                    attacker_land.sendMessage("noaccess.combat.ally");
                }

                return false;
            }

            // A claim integration region skips the wilderness flag checks, but only after the
            // attacker's area rules and the ally rule above have passed.
            if (integration.isInRegion(location)) {
                return true;
            }

            if (!this.hasWildernessRoleFlag(attacker_land, location, Flags.ATTACK_PLAYER, notify)) {
                return false;
            }

            // The victim's check never notifies, because the victim is not the one to tell. The
            // attacker receives the victim message instead.
            if (!this.hasWildernessRoleFlag(victim_land, location, Flags.ATTACK_PLAYER, false)) {
                if (notify) {
                    // The {land} placeholder is filled with the attacker's localised wilderness
                    // name, because no land is involved.
                    attacker_land.sendMessage("noaccess.combat.victim", new String[]{"{land}"}, new String[]{attacker_land.getMessages().getString("wilderness")});
                }

                return false;
            }

            return true;
        }

        return area.canAttack(attacker_land, victim_land, false, notify);
    }

    @Override
    public int compareToSave(ChangeSaveable save) {
        return Long.compare(this.getLastChangeSave(), save.getLastChangeSave());
    }

    /**
     * Converts the block position to chunk coordinates with >> 4, so block x -1 lands in chunk -1
     * and block 31 in chunk 1. It then asks that chunk's container for the area at the full
     * position, and returns null when no container is held.
     */
    @Nullable
    public AbstractArea getRegionAt(@NotNull Location location) {
        int x = location.getBlockX();
        int z = location.getBlockZ();

        LandContainer chunk = getChunk(x >> 4, z >> 4);
        return chunk != null ? chunk.getAreaAt(x, location.getBlockY(), z) : null;
    }

    @Nullable
    public AbstractArea getRegionAt(int x, int y, int z) {
        LandContainer chunk = getChunk(x >> 4, z >> 4);
        return chunk != null ? chunk.getAreaAt(x, y, z) : null;
    }

    /**
     * Differs from getRegionAt by resolving the chunk through getChunkAt, which calls the region's
     * getOrLoadBlock instead of getBlock, with async false.
     */
    public @Nullable AbstractArea getLoadedRegionAt(int x, int y, int z) {
        LandContainer chunk = getChunkAt(x >> 4, z >> 4, false);
        return chunk == null ? null : chunk.getAreaAt(x, y, z);
    }

    /**
     * Returns the land owning the chunk, or null when the chunk has no container or belongs to the
     * excluded land. findLandHit uses it so the land passed as except is never reported as a hit.
     */
    private ClaimedLand getLandExcept(ClaimedLand land, int chunkX, int chunkZ, boolean async) {
        LandContainer chunk = this.getChunkAt(chunkX, chunkZ, async);
        if (chunk == null) {
            return null;
        }

        ClaimedLand data = chunk.getLandData();
        if (data.equals(land)) {
            return null;
        }

        return data;
    }

    /**
     * Searches the chunks around the player for a nearby claimed land. The larger of the nation
     * and land chunk distances bounds the search, and each land found is held to a limit picked by
     * whether it has a nation. A land whose LAND_CLAIM_BORDER flag grants the player access is
     * skipped. The search helper receives a callback that returns a ChunkLandHit or null for each
     * candidate chunk.
     */
    public @Nullable ChunkLandHit findLandHit(@NotNull LandPlayerBase player, @Nullable ClaimedLand except, int playerChunkX, int playerChunkZ, boolean async) {
        LandsConfig config = LandsConfig.getInstance();
        int nationDistance = config.getChunkDistance(true);
        int landDistance = config.getChunkDistance(false);
        int maxDistance = Math.max(nationDistance, landDistance);
        // When both configured distances are zero or below, the check is off and no chunk is
        // examined.
        if (maxDistance < 1) {
            return null;
        }

        String mode = LandsConfig.getInstance().getString("land.chunk-distance.mode");
        // In diamond mode each candidate carries its X and Z offsets from the player, and a chunk
        // is rejected when either offset exceeds the chosen limit.
        if (mode.equalsIgnoreCase("DIAMOND_SHAPE")) {
            return SpiralSearch.spiralSearch(maxDistance, playerChunkX, playerChunkZ, array -> {
                ClaimedLand land = getLandExcept(except, array[0], array[1], async);
                if (land == null) {
                    return null;
                }

                int blocks;

                int playerDistanceX = array[2];
                int playerDistanceZ = array[3];
                boolean nation;

                // The limit depends on whether the land belongs to a nation. The marker stored in
                // the hit is true only when the land has a nation and the two configured distances
                // differ, so getClaimDistanceKey picks the nation key only when the two limits are
                // different.
                if (land.getNation() != null) {
                    nation = true;
                    blocks = landDistance;
                } else {
                    nation = false;
                    blocks = nationDistance;
                }

                if (playerDistanceX > blocks || playerDistanceZ > blocks) {
                    return null;
                }
                if (!land.hasRoleFlag2(player, Flags.LAND_CLAIM_BORDER, false)) {
                    return new ChunkLandHit(land, blocks, nationDistance != landDistance && nation);
                } else {
                    return null;
                }
            });
        } else {
            // Any mode other than DIAMOND_SHAPE or EUCLIDEAN uses the ring distance alone.
            boolean isEuclidean = mode.equalsIgnoreCase("EUCLIDEAN");
            // Block coordinates of the centre of the player's chunk: chunk 2 gives (2 << 4) + 8 =
            // 40.
            int playerX = (playerChunkX << 4) + 8;
            int playerZ = (playerChunkZ << 4) + 8;

            return SpiralSearch.ringSearch(1, maxDistance, playerChunkX, playerChunkZ, array -> {
                int chunkX = array[0];
                int chunkZ = array[1];

                ClaimedLand land = getLandExcept(except, chunkX, chunkZ, async);
                if (land == null) {
                    return null;
                }

                boolean nation;
                int blocks;

                if (land.getNation() != null) {
                    nation = true;
                    blocks = landDistance;
                } else {
                    nation = false;
                    blocks = nationDistance;
                }

                int distance = array[2];
                if (distance > blocks) {
                    return null;
                }

                // Euclidean mode adds a check on chunk centres for rings beyond the first. With a
                // limit of 3, a chunk offset by 3 on both axes has centres 48 blocks apart on each
                // axis, about 67.9 blocks in a straight line. That exceeds 3 * 16 = 48, so the
                // corner chunk is dropped, while a chunk 3 away on one axis only sits at exactly
                // 48 and is kept.
                if (isEuclidean && distance > 1) {
                    double chunkDistance = SpawnUtil.distance2d(playerX, playerZ, (chunkX << 4) + 8, (chunkZ << 4) + 8);
                    if (chunkDistance > blocks * 16) {
                        return null;
                    }
                }

                if (!land.hasRoleFlag2(player, Flags.LAND_CLAIM_BORDER, false)) {
                    return new ChunkLandHit(land, blocks, nationDistance != landDistance && nation);
                }

                return null;
            });
        }
    }

    /**
     * Takes chunk coordinates and shifts them to region coordinates, whereas findRegionData takes
     * region coordinates directly, so the two must not be mixed. Example: chunk (70, -1) maps to
     * region (2, -1).
     */
    public @Nullable ChunkManager getRegionData(int x, int z) {
        return regions.get(x >> 5, z >> 5);
    }

    public @Nullable ChunkManager findRegionData(int x, int z) {
        return regions.get(x, z);
    }

    /**
     * Takes region coordinates. On first use it creates and registers an empty ChunkManager, so
     * the result is never null.
     */
    public @NotNull ChunkManager getOrCreateRegionData(int x, int z) {
        ChunkManager regionData = findRegionData(x, z);

        if (regionData == null) {
            regionData = new ChunkManager(this, x, z);
            this.putRegionData(regionData);
        }

        return regionData;
    }

    public void putRegionData(ChunkManager region) {
        regions.put(region.regionX, region.regionZ, region);
    }

    /**
     * Reads only what the region already holds, through getBlock. It returns null both when the
     * region is missing and when the region has no entry for the chunk.
     */
    public @Nullable LandContainer getChunk(int x, int z) {
        ChunkManager regionData = getRegionData(x, z);
        return regionData == null ? null : regionData.getBlock(x, z);
    }

    public @Nullable ClaimedLand getLandInChunk(int x, int z) {
        LandContainer chunk = getChunk(x, z);
        return chunk != null ? chunk.getLandData() : null;
    }

    /**
     * Same as getLandInChunk but resolved through getChunkAt and the region's getOrLoadBlock. It
     * is still null when the chunk's region is not in the table.
     */
    public @Nullable ClaimedLand getLandInUnloadedChunk(int x, int z) {
        LandContainer chunk = this.getChunkAt(x, z, false);
        return chunk == null ? null : chunk.getLandData();
    }

    /**
     * API entry that takes block coordinates; it shifts them to chunk coordinates before the
     * getChunkAt lookup.
     */
    @Override
    public @Nullable Area getAreaByUnloaded(int x, int y, int z) {
        LandContainer chunk = this.getChunkAt(x >> 4, z >> 4, false);
        return chunk == null ? null : chunk.getAreaAt(x, y, z);
    }

    /**
     * Ignores the Y coordinate and returns the land of the whole chunk rather than the area at the
     * block.
     */
    public @Nullable ClaimedLand getLandAt(Location location) {
        return getLandInChunk(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public long getLastChangeSave() {
        return this.lastChangeSave;
    }

    @Override
    public @NotNull String getName() {
        return name;
    }

    @Nullable
    public ClaimedLand getAdjacentLand(LandPlayerBase LandPlayer, int x, int z) {
        ClaimedLand land;

        land = getLandInChunk(x - 1, z);
        if (hasLandClaim(LandPlayer, land)) {
            return land;
        }

        land = getLandInChunk(x, z - 1);
        if (hasLandClaim(LandPlayer, land)) {
            return land;
        }

        land = getLandInChunk(x + 1, z);
        if (hasLandClaim(LandPlayer, land)) {
            return land;
        }

        land = getLandInChunk(x, z + 1);
        if (hasLandClaim(LandPlayer, land)) {
            return land;
        }

        return null;
    }

    /**
     * Returns null without any load when the chunk's region is not in the table; the async flag is
     * passed through to getOrLoadBlock.
     */
    public @Nullable LandContainer getChunkAt(int x, int z, boolean async) {
        ChunkManager regionData = getRegionData(x, z);
        return regionData == null ? null : regionData.getOrLoadBlock(x, z, async);
    }

    @Override
    public @NotNull World getWorld() {
        return world;
    }

    @Override
    public boolean hasNaturalFlag(@NotNull Location location, @NotNull NaturalFlag flag) {
        AbstractArea land = getRegionAt(location);
        if (land == null) {
            return this.naturalFlags.contains(flag);
        } else {
            return land.hasNaturalFlag(flag);
        }
    }

    @Override
    public boolean hasRoleFlag(@NotNull Player player, @NotNull Location location, @NotNull RoleFlag flag, @Nullable Material material, boolean send_message) {
        // Resolves the Bukkit player to its LandPlayer through the database before delegating.
        return this.hasRoleFlag(Lands.getPlugin().getDatabase().getLandPlayer(player), location, flag, material, send_message);
    }

    @Override
    public boolean hasRoleFlag(@NotNull UUID uuid, @NotNull Location location, @NotNull RoleFlag flag) {
        AbstractArea land = getRegionAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        if (land == null) {
            if (!flag.isAlwaysAllowInWilderness() && !this.roleFlags.contains(flag)) {
                return integration.isInRegion(location);
            } else {
                return true;
            }
        } else {
            return land.hasRoleFlag(uuid, flag);
        }
    }

    @Override
    @Deprecated
    public boolean hasFlag(@NotNull Player player, @NotNull Location location, @Nullable Material material, @NotNull me.selsarel.lands.api.flags.type.RoleFlag flag, boolean message) {
        return hasRoleFlag(player, location, flag, material, message);
    }

    @Override
    public boolean hasRoleFlag(@NotNull LandPlayer player, @NotNull Location location, @NotNull RoleFlag flag, @Nullable Material material, boolean notify) {
        // ACTION flags take the material-aware route; all other categories ignore material.
        return flag.getCategory() == RoleFlagCategory.ACTION ? hasRoleFlagAt((LandPlayerBase) player, location, material, flag, notify) :
                hasRoleFlagAt((LandPlayerBase) player, location, flag, notify);
    }

    public boolean isNaturalFlagSet(NaturalFlag flag) {
        return this.naturalFlags.contains(flag);
    }

    public boolean isRoleFlagSet(RoleFlag flag) {
        return this.roleFlags.contains(flag);
    }

    @Override
    public boolean hasSaveChange() {
        // True after any flag edit until the next completed save.
        return this.saveChanged.get();
    }

    @Override
    public String toString() {
        return "LandWorld{ulid=" + ulid.toString() + ",uid=" + world.getUID().toString() + ",name=" + getName() + "}";
    }

    @Override
    public @NotNull CompletableFuture<Void> delete() {
        // Completes at once and changes nothing, like reloadAsync and saveAndPublishToRedis below.
        return CompletableFuture.completedFuture(null);
    }

    public @NotNull UlidValue getUlidKey() {
        return ulid;
    }

    @Override
    public boolean hasWildernessRoleFlag(@NotNull LandPlayer player, @NotNull Location location, @NotNull RoleFlag flag, boolean send_messages) {
        if (!flag.isAlwaysAllowInWilderness() && !this.roleFlags.contains(flag) && !((LandPlayerBase) player).hasPermission(flag.getBypassPermissionWilderness())) {
            if (integration.isInRegion(location)) {
                return true;
            }

            if (send_messages) {
                flag.sendDenied(player, null);
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Takes chunk coordinates and goes through getOrLoadBlock, unlike isChunkLoaded, which only
     * checks what the region holds.
     */
    public boolean hasChunk(int x, int z) {
        return this.getChunkAt(x, z, false) != null;
    }

    /**
     * Block coordinates in: whether the chunk holding the block is claimed.
     */
    public boolean isOccupied(int blockX, int blockZ) {
        return this.hasChunk(blockX >> 4, blockZ >> 4);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        // Never loads anything: false when the region is absent or does not hold the chunk.
        // addChunk relies on this to skip chunks already present.
        ChunkManager regionData = getRegionData(x, z);
        return regionData != null && regionData.hasBlock(x, z);
    }

    public boolean isEnabled() {
        // Read from the config's claim world names on every call.
        return LandsConfig.isClaimWorldName(this.getName());
    }

    /**
     * Two wilderness locations count as the same land, and a wilderness location never matches a
     * claimed one. Otherwise the first area's isRelatedArea decides, receiving null when the
     * second location is wilderness.
     */
    public boolean isSameLand(Location first, Location second) {
        AbstractArea land = getRegionAt(first);
        if (land == null) {
            return getRegionAt(second) == null;
        } else {
            return land.isRelatedArea(this.getRegionAt(second));
        }
    }

    /**
     * Takes region coordinates and runs on the main thread only. A region still in use is refused
     * with an exception instead of being dropped, and removing an absent region does nothing.
     */
    public void removeRegionData(int regionX, int regionZ) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Must be called snyc");
        }

        ChunkManager regionData = regions.get(regionX, regionZ);

        if (regionData != null) {
            if (regionData.isInUse()) {
                throw new IllegalStateException("The region still has data");
            }

            regions.remove(regionX, regionZ);
        }
    }

    /**
     * Writes into the region's chunk cache rather than its held blocks, creating the region on
     * demand. A null container is passed to the cache as given, and unlike addChunk there is no
     * main-thread check.
     */
    public void setChunk(ChunkCoordinate coordinate, @Nullable LandContainer container) {
        ChunkManager chunkManager = getRegionData(coordinate.x, coordinate.z);

        if (chunkManager == null) {
            int regionX = coordinate.x >> 5;
            int regionZ = coordinate.z >> 5;

            chunkManager = new ChunkManager(this, regionX, regionZ);
            regions.put(regionX, regionZ, chunkManager);
        }

        chunkManager.getChunkCache().put(coordinate, container);
    }

    /**
     * Clears only the cache entry, so whatever putBlock stored stays in place; a missing region is
     * ignored.
     */
    public void removeChunk(int x, int z) {
        ChunkManager chunkManager = getRegionData(x, z);
        if (chunkManager != null) {
            chunkManager.getChunkCache().remove(new ChunkCoordinate(x, z));
        }
    }

    /**
     * Main thread only. The container is added only if Bukkit has the chunk loaded; otherwise the
     * callback runs straight away. With addTemp the block update is skipped, and the chunk's cache
     * entry is removed afterwards whether or not the chunk was added.
     */
    public void setChunkSynced(LandContainer container, int x, int z, boolean addTemp, @Nullable Runnable runnable) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Must be called sync.");
        }

        if (this.world.isChunkLoaded(x, z)) {
            this.addChunk(container, x, z, !addTemp, runnable);
        } else if (runnable != null) {
            runnable.run();
        }

        if (addTemp) {
            this.removeChunk(x, z);
        }
    }

    /**
     * Main thread only. If the region already holds the chunk, the call returns early and the
     * callback is not run. Otherwise it creates the region if needed, stores the container,
     * optionally refreshes the blocks, and runs the callback last.
     */
    public void addChunk(LandContainer container, int x, int z, boolean updateBlocks, @Nullable Runnable runnable) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Must be called sync");
        }

        if (isChunkLoaded(x, z)) {
            return;
        }

        // Chunk to region: chunk 33 gives region 1, and chunk -33 gives region -2.
        int regionX = x >> 5;
        int regionZ = z >> 5;

        ChunkManager regionData = findRegionData(regionX, regionZ);
        if (regionData == null) {
            regionData = new ChunkManager(this, regionX, regionZ);
            putRegionData(regionData);
        }

        regionData.putBlock(x, z, container);
        if (updateBlocks) {
            container.updateBlocksInChunk(x, z);
        }

        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Writes each natural flag's name, in the set's iteration order.
     */
    public JsonArray naturalFlagsToJson() {
        JsonArray array = new JsonArray();
        naturalFlags.forEach(flag -> array.add(flag.getName()));

        return array;
    }

    /**
     * True when any of the four orthogonal neighbours belongs to the given land, which must be
     * non-null for the equals calls. Only held chunks are checked, through getChunk.
     */
    public boolean isAdjacentLand(ClaimedLand land, int x, int z) {
        if (land.equals(getLandInChunk(x - 1, z))) {
            return true;
        } else if (land.equals(getLandInChunk(x, z - 1))) {
            return true;
        } else if (land.equals(getLandInChunk(x + 1, z))) {
            return true;
        } else {
            return land.equals(getLandInChunk(x, z + 1));
        }
    }

    /**
     * Guava's values view of the table, so later puts and removals show through in the returned
     * collection.
     */
    public Collection<ChunkManager> getRegions() {
        return regions.values();
    }

    public JsonArray roleFlagsToJson() {
        JsonArray array = new JsonArray();
        roleFlags.forEach(flag -> array.add(flag.getName()));

        return array;
    }

    @Override
    public CompletableFuture<Void> save() {
        // Writes the whole world through the database asynchronously. setChangeSaveTime clears the
        // change mark and records the time only if the write succeeds, so a failed save leaves the
        // world marked as changed.
        return Lands.getPlugin().getDatabase().saveWorldAllAsync(this).thenRun(() -> this.setChangeSaveTime());
    }

    @Override
    public boolean forceSaveOnShutdown() {
        return false;
    }

    @Override
    public boolean exists() {
        // True while the database still maps this Bukkit world to an instance with the same ULID.
        return this.database.getLandWorld(world).equals(this);
    }

    @Override
    public @NotNull String getTypeName() {
        return "worlds";
    }

    @Override
    public @NotNull CompletableFuture<Void> reloadAsync() {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * A claim world object exists only on the server that holds the world.
     */
    @Override
    public @NotNull String getServerName() {
        return LandsLogger.getServer().getServerName();
    }

    @Override
    public @NotNull String getUlidString() {
        return this.ulid.toString();
    }

    @Override
    public @NotNull CompletableFuture<Void> saveAndPublishToRedis() {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public @NotNull JsonElement toJsonElement() {
        // Always an empty object; the flag sets are written by toJson instead.
        return new JsonObject();
    }

    @Override
    public void setChangeSaveTime() {
        this.saveChanged.set(false);
        this.lastChangeSave = System.currentTimeMillis();
    }

    /**
     * Anything that is not a RoleFlag is cast to NaturalFlag, so any other flag type ends in a
     * ClassCastException. In both cases the world is marked for saving.
     */
    public void addFlag(Flag<?> flag) {
        if (flag instanceof RoleFlag) {
            this.roleFlags.add((RoleFlag) flag);
        } else {
            this.naturalFlags.add((NaturalFlag) flag);
        }

        this.setSaveChange();
    }

    /**
     * Replaces the set reference as given, so later edits through addFlag and toggleFlag act on
     * the caller's set. Neither setter marks the world as changed.
     */
    public void setNaturalFlags(Set<NaturalFlag> naturalFlags) {
        this.naturalFlags = naturalFlags;
    }

    public void setRoleFlags(Set<RoleFlag> roleFlags) {
        this.roleFlags = roleFlags;
    }

    @Override
    public void setSaveChange() {
        this.saveChanged.set(true);
    }

    /**
     * Role flags go under "wrs" and natural flags under "wls"; any reader of this object must use
     * the same keys.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.add("wrs", roleFlagsToJson());
        json.add("wls", this.naturalFlagsToJson());

        return json;
    }

    /**
     * Flips the flag's membership in the matching set and returns the new state: true when it was
     * added, false when it was removed. A flag that is neither natural nor role throws before the
     * world is marked as changed.
     */
    public boolean toggleFlag(Flag<?> flag) {
        boolean isEnabled;

        if (flag instanceof NaturalFlag) {
            if (this.naturalFlags.contains(flag)) {
                this.naturalFlags.remove(flag);
                isEnabled = false;
            } else {
                this.naturalFlags.add((NaturalFlag) flag);
                isEnabled = true;
            }
        } else if (flag instanceof RoleFlag) {
            if (this.roleFlags.contains(flag)) {
                this.roleFlags.remove(flag);
                isEnabled = false;
            } else {
                this.roleFlags.add((RoleFlag) flag);
                isEnabled = true;
            }
        } else {
            throw new IllegalArgumentException("Unhandled flag type: " + flag.getClass().getSimpleName());
        }

        this.setSaveChange();
        return isEnabled;
    }

    /**
     * With a container, the cache entry is removed at once and the held entry is removed in a task
     * handed to the scheduler. Without one, that task removes the held entry only if Bukkit no
     * longer has the chunk loaded when it runs, so a chunk that was loaded again keeps its data.
     */
    public void scheduleChunkUpdate(int chunkX, int chunkZ, @Nullable LandContainer container) {
        if (container != null) {
            LandsLogger.getScheduler().runTask(() -> {
                ChunkManager regionData = getRegionData(chunkX, chunkZ);
                if (regionData != null) {
                    regionData.removeBlock(chunkX, chunkZ);
                }
            });
            this.removeChunk(chunkX, chunkZ);
        } else {
            LandsLogger.getScheduler().runTask(() -> {
                if (!world.isChunkLoaded(chunkX, chunkZ)) {
                    ChunkManager regionData = getRegionData(chunkX, chunkZ);
                    if (regionData != null) {
                        regionData.removeBlock(chunkX, chunkZ);
                    }
                }
            });
        }
    }

    @Nullable
    @Override
    public Area getArea(int x, int y, int z) {
        return getRegionAt(x, y, z);
    }

    @Nullable
    @Override
    public Land getLandByUnloadedChunk(int x, int z) {
        return getLandInUnloadedChunk(x, z);
    }

    @Nullable
    @Override
    public Land getLandByChunk(int x, int z) {
        return getLandInChunk(x, z);
    }

    @Nullable
    @Override
    public Area getArea(@NotNull Location location) {
        return getRegionAt(location);
    }

    @Override
    public @NotNull ULID getULID() {
        return getUlidKey();
    }

    /**
     * Result of findLandHit: the land found, the chunk limit applied to it, and the nation marker
     * that selects the message key.
     */
    public static final class ChunkLandHit {

        public final ClaimedLand land;
        public final int distance;
        public final boolean nation;

        public ChunkLandHit(ClaimedLand land, int distance, boolean nation) {
            this.land = land;
            this.distance = distance;
            this.nation = nation;
        }

        /**
         * Picks the "nation" or "land" suffix from the nation marker.
         */
        public String getClaimDistanceKey() {
            return "claim.chunk-distance." + (nation ? "nation" : "land");
        }
    }
}
