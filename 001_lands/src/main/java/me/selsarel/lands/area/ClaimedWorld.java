/*
 * Holds one Bukkit world's claim state: the world-wide role and natural flags that apply where no
 * area exists, and a table of WorldChunkCache objects keyed by region. Lookups shift block
 * coordinates by 4 to get chunk coordinates and then by 5 to get region coordinates. They fetch
 * that region cache's LandContainer and ask it for the area or land. A null anywhere along that
 * path means wilderness, which falls back to the world flags and the claim-region integration.
 * Flag edits mark the world dirty through setSaveChange, and save clears the mark once storage
 * finishes. unloadRegion and updateChunk refuse to run off the primary thread, and several chunk
 * changes are deferred through the plugin scheduler.
 */
package me.selsarel.lands.area;

import com.google.common.collect.HashBasedTable;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.util.EventUtils.EventBus;
import me.selsarel.lands.util.LandsLog;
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
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.core.location.ChunkPos2;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.integration.hooks.LandsClaimRegionIntegration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClaimedWorld implements ChangeSaveable, LandWorld {

    public final World world;
    public final AbstractLandsStorage storage;
    public final int minY;
    public final int maxY;
    /**
     * Row and column are region coordinates (chunk coordinate >> 5), so each WorldChunkCache
     * covers a 32×32 block of chunks; chunk 70 falls in region 2, and chunk -1 in region -1
     * because the arithmetic shift floors.
     */
    private final HashBasedTable<Integer, Integer, WorldChunkCache> chunkCaches = HashBasedTable.create();
    private final String name;
    private final LandsClaimRegionIntegration claimIntegration = (LandsClaimRegionIntegration) LandsClaimRegionIntegration.getInstance();
    /**
     * The world's own role and natural flag sets, used where no area exists; they are stored by
     * reference, so addFlag and toggleFlag mutate the caller's sets in place.
     */
    private Set<RoleFlag> roleFlags;
    private Set<NaturalFlag> naturalFlags;
    /**
     * saveChange is the dirty mark raised by setSaveChange and cleared together with this
     * timestamp by setChangeSaveTime; compareToSave orders worlds by the timestamp.
     */
    private long lastChangeSave = System.currentTimeMillis();
    private boolean saveChange = false;

    public ClaimedWorld(World world, Set<RoleFlag> roleFlags, Set<NaturalFlag> naturalFlags, LandsConfig.HeightRange range) {
        this.name = world.getName();
        this.world = world;
        this.storage = Lands.getPlugin().getDatabase();
        this.roleFlags = roleFlags;
        this.naturalFlags = naturalFlags;
        int minY = range.minY;
        int maxY = range.maxY;

        // This lower-bound clamp runs only when the reported version's minor number is at least 4,
        // and the clamped value is written back into the shared range object: a configured minY of
        // -100 in a world whose minimum is -64 becomes -64 both here and in range.
        if (LandsLog.getPlugin().getInfo().version.getMinor() >= 4) { // clamp to the world's minimum build height
            if (minY < world.getMinHeight()) {
                minY = world.getMinHeight();
                range.minY = minY;
            }
        }

        // The upper bound is clamped to the world's maximum height on every version and is
        // likewise written back into range.
        if (maxY > world.getMaxHeight()) {
            maxY = world.getMaxHeight();
            range.maxY = maxY;
        }

        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * A missing land counts as not claimable; otherwise the player needs LAND_CLAIM in that land.
     */
    private static boolean isClaimant(UUID player, @Nullable ClaimedLand land) {
        return land != null && land.hasFlag(player, Flags.LAND_CLAIM);
    }

    /**
     * Resolves the area at the block position and checks the flag together with the material,
     * which hasRoleFlag uses for ACTION-category flags; with no area, hasWildernessRoleFlag
     * decides, including its bypass permission and the claim-region integration.
     */
    public boolean checkFlag(@NotNull PlayerLandData user, @NotNull Location location, @Nullable Material material, @NotNull RoleFlag flag, boolean notify) {
        final AbstractArea area = this.getAreaAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        if (area == null) {
            return this.hasWildernessRoleFlag(user, location, flag, notify);
        }

        return area.checkFlag(user, flag, material, notify);
    }

    /**
     * Same as the material overload but without a material; hasRoleFlag routes flags outside the
     * ACTION category here.
     */
    public boolean checkFlag(@NotNull PlayerLandData user, @NotNull Location location, @NotNull RoleFlag flag, boolean notify) {
        final AbstractArea area = this.getAreaAt(location);

        if (area == null) {
            return this.hasWildernessRoleFlag(user, location, flag, notify);
        }

        return area.checkFlag(user, flag, notify);
    }

    /**
     * Check if an attack is allowed.
     *
     * @param attacker        Attacker.
     * @param attackerPlayer  Attacking player.
     * @param target          Target.
     * @param targetPlayer    Target player.
     * @param checkFor        Location to check.
     * @param notify          If the attacker should be notified.
     * @return If the attack is allowed.
     */
    public boolean checkCombat(PlayerLandData attacker, Player attackerPlayer, PlayerLandData target, Player targetPlayer, Location checkFor, boolean notify) {
        // The area is looked up at the checked location, not at either player; in the wilderness
        // branch the attacker's own standing position is consulted separately below.
        AbstractArea area = this.getAreaAt(checkFor.getBlockX(), checkFor.getBlockY(), checkFor.getBlockZ());

        if (area == null) { // wilderness
            {
                // When the checked location is wilderness but the attacker stands inside an area,
                // both players must hold ATTACK_PLAYER in that area. Both checks are silent, so
                // only the wilderness-combat message is sent on denial.
                AbstractArea region = this.getAreaAt(attackerPlayer.getLocation());

                if (region != null) {
                    if (!region.checkFlag(target, Flags.ATTACK_PLAYER, null, false) || !region.checkFlag(attacker, Flags.ATTACK_PLAYER, null, false)) {
                        if (notify) {
                            attacker.sendNoAccess("noaccess.combat.wilderness");
                        }

                        return false;
                    }
                }
            }

            // allies may not attack each other in the wilderness unless enabled
            if (!LandsConfig.getInstance().getBoolean("land.combat.ally-wilderness") && attacker.sharesOwnedLandWith(target)) {
                if (notify) {
                    attacker.sendNoAccess("noaccess.combat.ally");
                }

                return false;
            }

            // Where the claim integration protects the location, the attack is allowed here and
            // the world's wilderness ATTACK_PLAYER rules below are skipped; the attacker-area and
            // ally checks above have already applied.
            if (this.claimIntegration.isProtectedAt(checkFor)) {
                return true;
            }

            // The attacker's check notifies with the flag's own denial message, while the target's
            // check is silent and replaced by the target message naming the wilderness.
            if (!this.hasWildernessRoleFlag(attacker, checkFor, Flags.ATTACK_PLAYER, notify)) {
                return false;
            }

            if (!this.hasWildernessRoleFlag(target, checkFor, Flags.ATTACK_PLAYER, false)) {
                if (notify) {
                    attacker.sendMessage("noaccess.combat.target", new String[]{"{land}"}, new String[]{attacker.getMessages().getString("wilderness")});
                }

                return false;
            }

        } else {
            // In a claimed area both attacker and target must hold ATTACK_PLAYER there; each check
            // is silent, and the message sent names the owning land.
            if (!area.checkFlag(attacker, Flags.ATTACK_PLAYER, null, false)) {
                if (notify) {
                    attacker.sendMessage("noaccess.combat.attacker", new String[]{"{land}"}, new String[]{area.getOwnerLand().getColorName()});
                }

                return false;
            }

            if (!area.checkFlag(target, Flags.ATTACK_PLAYER, null, false)) {
                if (notify) {
                    attacker.sendMessage("noaccess.combat.target", new String[]{"{land}"}, new String[]{area.getOwnerLand().getColorName()});
                }

                return false;
            }
        }

        return true;
    }

    @Override
    public int compareToSave(ChangeSaveable toCompare) {
        // A world with an older lastChangeSave compares lower, so an ascending sort puts the
        // longest-unsaved world first.
        return Long.compare(this.getLastChangeSave(), toCompare.getLastChangeSave());
    }

    @Nullable
    public AbstractArea getAreaAt(@NotNull Location location) {
        final int x = location.getBlockX();
        final int z = location.getBlockZ();

        // Block to chunk coordinates by arithmetic shift: x = 37 gives chunk 2, and x = -1 gives
        // chunk -1 rather than 0.
        LandContainer container = this.getContainer(x >> 4, z >> 4);

        if (container != null) {
            return container.getRegionAt(x, location.getBlockY(), z);
        }

        return null;
    }

    @Nullable
    public AbstractArea getAreaAt(int x, int y, int z) {
        LandContainer container = this.getContainer(x >> 4, z >> 4);

        if (container != null) {
            return container.getRegionAt(x, y, z);
        }

        return null;
    }

    @Nullable
    public AbstractArea getLoadedAreaAt(int x, int y, int z) {
        // Passes loadChunk false to the region cache's getChunk, whereas getAreaAt goes through
        // the two-argument getContainer, which reads getCachedChunk.
        LandContainer container = this.getContainer(x >> 4, z >> 4, false);

        if (container != null) {
            return container.getRegionAt(x, y, z);
        }

        return null;
    }

    /**
     * Find a nearby land in which the owner of the given land lacks the claim border flag.
     *
     * @param land   Land.
     * @param chunkX X.
     * @param chunkZ Z.
     * @param range  Range.
     * @return Nearby land or null.
     */
    @Nullable
    public ClaimedLand findClaimNear(Land land, int chunkX, int chunkZ, int range) {
        UUID player = land.getOwnerUID();

        // Scans the (2·range+1)² chunks centred on the given chunk, centre included, from the -X,
        // -Z corner, and returns the first land that denies the owner LAND_CLAIM_BORDER. Range 1
        // checks 9 chunks, range 0 only the centre, and a negative range checks none and returns
        // null.
        for (int x = -range; x <= range; x++) {
            for (int z = -range; z <= range; z++) {
                ClaimedLand nearLand = this.getLandAt(chunkX + x, chunkZ + z);
                if (nearLand != null) {
                    if (!nearLand.hasFlag(player, Flags.LAND_CLAIM_BORDER)) {
                        return nearLand;
                    }
                }
            }
        }

        return null;
    }

    @Nullable
    public WorldChunkCache getCacheAt(int x, int z) {
        // Takes chunk coordinates and shifts them by 5 to reach the region key, whereas
        // getCacheByRegion expects region coordinates already.
        return this.chunkCaches.get(x >> 5, z >> 5);
    }

    @Nullable
    public WorldChunkCache getCacheByRegion(int x, int z) {
        return this.chunkCaches.get(x, z);
    }

    public void putCache(WorldChunkCache cache) {
        // Keyed by the cache's own region coordinates; a cache already stored for that region is
        // replaced.
        this.chunkCaches.put(cache.x, cache.z, cache);
    }

    /**
     * Add chunks to the world cache.
     *
     * @param chunks New chunks to add.
     */
    public void addChunks(@NotNull ChunkPos2... chunks) {
        for (ChunkPos2 chunk : chunks) {
            // Each region cache is created on first use, then the chunk's land is registered as a
            // listener on it; several chunks of one region share a cache, and each adds its land.
            final int x = chunk.x >> 5;
            final int z = chunk.z >> 5;
            WorldChunkCache cache = this.getCacheByRegion(x, z);

            if (cache == null) {
                cache = new WorldChunkCache(this, x, z);
                this.chunkCaches.put(x, z, cache);
            }

            cache.addListener(chunk.getLand());
        }
    }

    @Nullable
    public LandContainer getContainer(int x, int z) {
        // Takes chunk coordinates and reads the region cache's getCachedChunk, not getChunk.
        WorldChunkCache cache = this.getCacheAt(x, z);
        return cache == null ? null : cache.getCachedChunk(x, z);
    }

    @Nullable
    public ClaimedLand getLandAt(int x, int z) {
        LandContainer container = this.getContainer(x, z);
        // Takes chunk coordinates, not block coordinates; the Location overload below shifts by 4
        // before calling this.
        return container != null ? container.getLand2() : null;
    }

    @Override
    @Nullable
    public Land getLandByUnloadedChunk(int x, int z) {
        // Same as getLandAt but reads through getChunk with loadChunk false.
        LandContainer container = this.getContainer(x, z, false);
        return container == null ? null : container.getLand2();
    }

    @Override
    @Nullable
    public Area getAreaByUnloaded(int x, int y, int z) {
        // Unlike getLandByUnloadedChunk, this takes block coordinates and shifts x and z to chunk
        // coordinates itself; y is passed on to the container unchanged.
        LandContainer container = this.getContainer(x >> 4, z >> 4, false);
        return container == null ? null : container.getRegionAt(x, y, z);
    }

    /**
     * Get claimed land at location in world.
     *
     * @param location Location.
     * @return Land at location. Might be null if no land at location.
     */
    @Nullable
    public ClaimedLand getLandAt(Location location) {
        return this.getLandAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public long getLastChangeSave() {
        return this.lastChangeSave;
    }

    @Override
    @NotNull
    public String getName() {
        return this.name;
    }

    public ClaimedLand findNeighbor(UUID owner, int chunkX, int chunkZ) {
        // Checks the four edge neighbours in the order -X, -Z, +X, +Z and returns the first land
        // that grants the owner LAND_CLAIM. Diagonals and the chunk itself are not checked, and
        // null means no neighbour qualifies.
        ClaimedLand neighbor = this.getLandAt(chunkX - 1, chunkZ);

        if (isClaimant(owner, neighbor)) {
            return neighbor;
        }

        neighbor = this.getLandAt(chunkX, chunkZ - 1);

        if (isClaimant(owner, neighbor)) {
            return neighbor;
        }

        neighbor = this.getLandAt(chunkX + 1, chunkZ);

        if (isClaimant(owner, neighbor)) {
            return neighbor;
        }

        neighbor = this.getLandAt(chunkX, chunkZ + 1);

        if (isClaimant(owner, neighbor)) {
            return neighbor;
        }

        return null;
    }

    @Nullable
    public LandContainer getContainer(int x, int z, boolean loadChunk) {
        WorldChunkCache cache = this.getCacheAt(x, z);
        // loadChunk is forwarded to the region cache's getChunk; a missing region cache gives null
        // without consulting it.
        return cache == null ? null : cache.getChunk(x, z, loadChunk);
    }

    @Override
    @NotNull
    public World getWorld() {
        return this.world;
    }

    @Override
    public boolean hasNaturalFlag(@NotNull Location location, @NotNull NaturalFlag flag) {
        AbstractArea area = this.getAreaAt(location);

        if (area == null) {
            return this.naturalFlags.contains(flag);
        }

        return area.hasNaturalFlag(flag);
    }

    @Override
    public boolean hasRoleFlag(@NotNull Player player, @NotNull Location location, @NotNull RoleFlag flag, @Nullable Material material, boolean notify) {
        // Resolves the player's stored data through the database's getPlayerOrDefault and defers
        // to the LandPlayer overload.
        return hasRoleFlag(Lands.getPlugin().getDatabase().getPlayerOrDefault(player), location, flag, material, notify);
    }

    @Override
    public boolean hasRoleFlag(@NotNull UUID uuid, @NotNull Location location, @NotNull RoleFlag flag) {
        AbstractArea area = this.getAreaAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        if (area == null) {
            // In the wilderness this variant grants the flag when it is always allowed or set on
            // the world, and otherwise returns whether the claim integration protects the
            // location; unlike hasWildernessRoleFlag, it consults no bypass permission.
            if (flag.isAlwaysAllowInWilderness() || this.roleFlags.contains(flag)) {
                return true;
            }

            return this.claimIntegration.isProtectedAt(location);
        }

        return area.hasRoleFlag(uuid, flag);
    }

    @Override
    @Deprecated
    public boolean hasFlag(@NotNull Player p, @NotNull Location location, @Nullable Material material, @NotNull me.selsarel.lands.api.flags.types.RoleFlag flag, boolean notify) {
        return this.hasRoleFlag(p, location, flag, material, notify);
    }

    @Override
    public boolean hasRoleFlag(@NotNull LandPlayer user, @NotNull Location location, @NotNull RoleFlag flag, @Nullable Material material, boolean notify) {
        // ACTION-category flags go through the material-aware check; the user must be a
        // PlayerLandData, or the cast throws ClassCastException.
        return flag.getCategory() == RoleFlagCategory.ACTION ? this.checkFlag((PlayerLandData) user, location, material, flag, notify) : this.checkFlag((PlayerLandData) user, location, flag, notify);
    }

    public boolean isNaturalFlagSet(NaturalFlag flag) {
        return this.naturalFlags.contains(flag);
    }

    public boolean isRoleFlagSet(RoleFlag flag) {
        return this.roleFlags.contains(flag);
    }

    @Override
    public boolean hasSaveChange() {
        return this.saveChange;
    }

    @Override
    public String toString() {
        return "LandWorld{uid=" + this.world.getUID().toString() + ",name=" + this.getName() + "}";
    }

    @Override
    public CompletableFuture<Void> delete() {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public boolean hasWildernessRoleFlag(@NotNull LandPlayer user, @NotNull Location location, @NotNull RoleFlag flag, boolean notify) {
        // Denied only when the flag is not always allowed in the wilderness, is not set on the
        // world, and the user lacks the flag's wilderness bypass permission; even then, a location
        // protected by the claim integration returns true without notifying.
        if (!flag.isAlwaysAllowInWilderness() && !this.roleFlags.contains(flag) && !((PlayerLandData) user).hasPermission(flag.getBypassPermissionWilderness())) {
            if (this.claimIntegration.isProtectedAt(location)) {
                return true;
            }

            if (notify) {
                flag.sendDenied(user, null);
            }

            return false;
        }

        return true;
    }

    public boolean hasContainer(int x, int z) {
        return this.getContainer(x, z, false) != null;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        final WorldChunkCache cache = this.getCacheAt(x, z);
        // Reports whether the region cache holds the chunk, not whether Bukkit has it loaded;
        // scheduleChunkUpdate uses this to skip chunks already cached.
        return cache != null && cache.hasChunk(x, z);
    }

    /**
     * If this world is a claim world.
     *
     * @return If this is a claim world.
     */
    public boolean isClaimWorld() {
        return LandsConfig.isClaimWorldName(this.getName());
    }

    public boolean areSameArea(Location location1, Location location2) {
        // Two wilderness locations count as the same and wilderness against an area does not;
        // otherwise the first area's isSameAs decides, receiving null when the second location is
        // wilderness.
        AbstractArea area1 = this.getAreaAt(location1);

        if (area1 == null) {
            return this.getAreaAt(location2) == null;
        }

        return area1.isSameAs(this.getAreaAt(location2));
    }

    public void unloadRegion(int x, int z) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Must be called snyc");
        }

        // Takes region coordinates. A cache that still has data throws instead of being dropped,
        // and a region without a cache is a no-op.
        WorldChunkCache cache = this.chunkCaches.get(x, z);

        if (cache != null) {
            if (cache.hasData()) {
                throw new IllegalStateException("The region still has data");
            }

            this.chunkCaches.remove(x, z);
        }
    }

    public void putContainer(ChunkCoordinate coordinate, @Nullable LandContainer eventContainer) {
        // Takes chunk coordinates; the region cache is created if missing, and the container,
        // possibly null, is stored under the coordinate in that cache's map.
        WorldChunkCache cache = this.getCacheAt(coordinate.x, coordinate.z);

        if (cache == null) {
            final int x = coordinate.x >> 5;
            final int z = coordinate.z >> 5;
            cache = new WorldChunkCache(this, x, z);
            this.chunkCaches.put(x, z, cache);
        }

        cache.getCache().put(coordinate, eventContainer);
    }

    public void removeCachedChunk(int x, int z) {
        WorldChunkCache cache = this.getCacheAt(x, z);

        if (cache != null) {
            // Only the cache map entry is removed; a chunk whose region has no cache is ignored.
            cache.getCache().remove(new ChunkCoordinate(x, z));
        }
    }

    /**
     * Update chunk in memory.
     *
     * @param container          New data.
     * @param x                  Chunk X.
     * @param z                  Chunk Z.
     * @param refreshBlocksAsync If the blocks should not be refreshed right after the update and the cached chunk should be removed instead.
     */
    public void updateChunk(LandContainer container, int x, int z, boolean refreshBlocksAsync) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Must be called sync.");
        }

        // An update is scheduled only for chunks Bukkit has loaded, with refreshBlocksSynced set
        // to the inverse of refreshBlocksAsync.
        if (this.world.isChunkLoaded(x, z)) {
            this.scheduleChunkUpdate(container, x, z, !refreshBlocksAsync);
        }

        // In the async case the cached entry is removed right away. In the sync case it stays, and
        // scheduleChunkUpdate's task skips any chunk still held in the cache.
        if (refreshBlocksAsync) {
            this.removeCachedChunk(x, z);
        }
    }

    public void scheduleChunkUpdate(LandContainer container, int x, int z, boolean refreshBlocksSynced) {
        // Runs on the plugin scheduler: if the chunk is not yet cached, it creates the region
        // cache when needed, stores the container and, when asked, refreshes that chunk's land
        // blocks.
        LandsLog.getScheduler().runTask(() -> {
            // skip chunks that are already cached
            if (this.isChunkLoaded(x, z)) {
                return;
            }

            // Region key from chunk coordinates, e.g. chunk (70, -1) lies in region (2, -1).
            int sregX = x >> 5;
            int sregZ = z >> 5;
            WorldChunkCache cache = this.getCacheByRegion(sregX, sregZ);

            if (cache == null) {
                cache = new WorldChunkCache(this, sregX, sregZ);
                this.putCache(cache);
            }

            cache.putChunk(x, z, container);

            if (refreshBlocksSynced) {
                container.refreshLandBlocks(x, z);
            }
        });
    }

    public JsonArray naturalFlagsToJson() {
        JsonArray array = new JsonArray();
        // Serialises flags by name only, in the stored set's iteration order.
        this.naturalFlags.forEach(flag -> array.add(flag.getName()));
        return array;
    }

    public boolean isAdjacentTo(ClaimedLand land, int chunkX, int chunkZ) {
        // Tests the four edge neighbours; getLandAt returns null for unclaimed chunks, and
        // equals(null) is false, so those never match.
        if (land.equals(this.getLandAt(chunkX - 1, chunkZ))) {
            return true;
        }

        if (land.equals(this.getLandAt(chunkX, chunkZ - 1))) {
            return true;
        }

        if (land.equals(this.getLandAt(chunkX + 1, chunkZ))) {
            return true;
        }

        return land.equals(this.getLandAt(chunkX, chunkZ + 1));
    }

    public Collection<WorldChunkCache> getCaches() {
        // Guava returns a view backed by the table, so later cache additions or removals show
        // through it.
        return this.chunkCaches.values();
    }

    public JsonArray roleFlagsToJson() {
        JsonArray array = new JsonArray();
        this.roleFlags.forEach(flag -> array.add(flag.getName()));
        return array;
    }

    @Override
    public CompletableFuture<Void> save() {
        // The dirty mark and timestamp are reset only after unloadWorldAsync completes normally;
        // if it fails, thenRun is skipped and the world stays marked for saving.
        return Lands.getPlugin().getDatabase().unloadWorldAsync(this).thenRun(this::setChangeSaveTime);
    }

    @Override
    public boolean forceSaveOnShutdown() {
        return false;
    }

    @Override
    public boolean exists() {
        // True only while storage's world data for this Bukkit world equals this instance.
        return this.storage.getWorldData(this.world).equals(this);
    }

    @Override
    public void setUserInteractionChange() {

    }

    public CompletableFuture<Void> queueSave(LandContainer container) {
        // Hands the container to storage's pending queue on storage's own async executor rather
        // than the caller's thread.
        return CompletableFuture.runAsync(() -> this.storage.addPending(container), this.storage.getAsyncExecutor());
    }

    @Override
    public void setChangeSaveTime() {
        this.saveChange = false;
        this.lastChangeSave = System.currentTimeMillis();
    }

    public void addFlag(Flag<?> flag) {
        // Any flag that is not a RoleFlag is cast to NaturalFlag, so another Flag subtype throws
        // ClassCastException before the world is marked dirty.
        if (flag instanceof RoleFlag) {
            this.roleFlags.add((RoleFlag) flag);
        } else {
            this.naturalFlags.add((NaturalFlag) flag);
        }

        this.setSaveChange();
    }

    public void setNaturalFlags(Set<NaturalFlag> naturalFlags) {
        // These setters replace the set by reference and, unlike addFlag and toggleFlag, do not
        // mark the world dirty.
        this.naturalFlags = naturalFlags;
    }

    public void setRoleFlags(Set<RoleFlag> roleFlags) {
        this.roleFlags = roleFlags;
    }

    @Override
    public void setSaveChange() {
        // Records a change event before raising the dirty mark.
        EventBus.recordChange("World change", null, 1);
        this.saveChange = true;
    }

    public JsonObject toJson() {
        // Short keys: "wrs" holds role flag names and "wls" natural flag names.
        JsonObject worldFlags = new JsonObject();
        worldFlags.add("wrs", this.roleFlagsToJson());
        worldFlags.add("wls", this.naturalFlagsToJson());
        return worldFlags;
    }

    /**
     * Toggle flag and mark the world as changed.
     *
     * @param flag Flag.
     * @return If the flag is enabled after the toggle.
     */
    public boolean toggleFlag(Flag<?> flag) {
        boolean remove;

        // Returns the state after the toggle: a present flag is removed and false is returned, an
        // absent one is added and true is returned. Types other than NaturalFlag and RoleFlag
        // throw before anything changes, and each successful toggle marks the world dirty.
        if (flag instanceof NaturalFlag) {
            if (this.naturalFlags.contains(flag)) {
                remove = true;
                this.naturalFlags.remove(flag);
            } else {
                remove = false;
                this.naturalFlags.add((NaturalFlag) flag);
            }
        } else if (flag instanceof RoleFlag) {
            if (this.roleFlags.contains(flag)) {
                remove = true;
                this.roleFlags.remove(flag);
            } else {
                remove = false;
                this.roleFlags.add((RoleFlag) flag);
            }
        } else {
            throw new IllegalArgumentException("Unhandled flag type: " + flag.getClass().getSimpleName());
        }

        this.setSaveChange();
        return !remove;
    }

    public void applyChunk(int x, int z, @Nullable LandContainer newContainer) {
        // With a new container, the cached entry is dropped now and the chunk is also removed from
        // the region cache in a scheduled task. Without one, the scheduled removal happens only if
        // Bukkit reports the chunk unloaded when the task runs.
        if (newContainer != null) {
            LandsLog.getScheduler().runTask(() -> {
                WorldChunkCache cache = this.getCacheAt(x, z);

                if (cache != null) {
                    cache.removeChunk(x, z);
                }
            });

            this.removeCachedChunk(x, z);
        } else {
            LandsLog.getScheduler().runTask(() -> {
                if (!this.world.isChunkLoaded(x, z)) {
                    WorldChunkCache cache = this.getCacheAt(x, z);

                    if (cache != null) {
                        cache.removeChunk(x, z);
                    }
                }
            });
        }
    }

    @Override
    @Nullable
    public Area getArea(int x, int y, int z) {
        return this.getAreaAt(x, y, z);
    }

    @Override
    @Nullable
    public Land getLandByChunk(int x, int z) {
        // These LandWorld adapters forward to the internal lookups: getArea takes block
        // coordinates, while getLandByChunk takes chunk coordinates.
        return this.getLandAt(x, z);
    }

    @Override
    @Nullable
    public Area getArea(@NotNull Location location) {
        return this.getAreaAt(location);
    }
}
