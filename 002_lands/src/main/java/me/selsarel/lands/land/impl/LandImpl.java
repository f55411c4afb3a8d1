/*
 * Represents one claimed land: it holds the land's bank balance, members, owner, title, spawn,
 * nation link, cached limits and boss bars, and routes area, chunk and permission work to a
 * default area plus one WorldContainer per world. Most queries fan out over getAllAreas(), the
 * default area followed by every world container's areas, so trust, bans, flags, roles and tax
 * estimates are applied or gathered area by area. Mutations such as setBalance, setName or
 * changeOwner mark the land dirty or queue a level recalculation through LevelUpdater, and
 * saveChanges later writes the land and any changed containers. While the land belongs to a
 * nation, relation changes are ignored and allies, enemies, protection and upkeep come from the
 * nation instead. Deletion runs asynchronously on the database executor and hands inventory work
 * back to the scheduler.
 */
package me.selsarel.lands.land.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.util.internal.ConcurrentSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import me.selsarel.lands.Lands;
import me.selsarel.lands.handler.ChunkClaimer;
import me.selsarel.lands.handler.ItemFactory;
import me.selsarel.lands.handler.SpawnTeleport;
import me.selsarel.lands.handler.SpawnTeleport.SpawnResult;
import me.selsarel.lands.config.ConfigHolder;
import me.selsarel.lands.config.LandsPlugin;
import me.selsarel.lands.config.WebConfig;
import me.selsarel.lands.config.levels.Levels;
import me.selsarel.lands.config.levels.entry.LandLevel;
import me.selsarel.lands.config.levels.entry.LevelBase;
import me.selsarel.lands.common.Lands2;
import me.selsarel.lands.common.economy.MoneyFormat;
import me.selsarel.lands.common.filter.PlayerFilter;
import me.selsarel.lands.common.leaderboard.LevelUpdater;
import me.selsarel.lands.common.leaderboard.rank.Rankable;
import me.selsarel.lands.common.levels.attribute.impl.GenericAttribute;
import me.selsarel.lands.common.levels.level.GenericLevel;
import me.selsarel.lands.common.levels.requirement.holder.RequirementSet;
import me.selsarel.lands.common.levels.requirement.type.RequirementType;
import me.selsarel.lands.common.messages.ChatFormat;
import me.selsarel.lands.common.messages.display.bossbar.LandBossBar;
import me.selsarel.lands.common.server.ServerPlayerIds;
import me.selsarel.lands.common.support.level.LevelUtil;
import me.selsarel.lands.common.support.placeholder.PlaceholderService;
import me.selsarel.lands.common.utils.InventoryUtil;
import me.selsarel.lands.utils.LandLimits;
import me.selsarel.lands.utils.ServerUuids;
import me.selsarel.lands.utils.TextUtil;
import me.selsarel.lands.utils.TimeUtils;
import me.selsarel.lands.utils.UpdateChecker;
import me.selsarel.lands.items.ItemType;
import me.selsarel.lands.impl.ServerIds;
import me.selsarel.lands.impl.model.assignment.LandRoleAssignment;
import me.selsarel.lands.impl.model.flag.LandFlag;
import me.selsarel.lands.impl.model.holder.LandBase;
import me.selsarel.lands.impl.model.inbox.LandInboxMessage;
import me.selsarel.lands.impl.model.nation.LandInvite;
import me.selsarel.lands.impl.model.nation.LandRef;
import me.selsarel.lands.impl.model.player.MapView;
import me.selsarel.lands.impl.model.player.online.LandPlayerOnline;
import me.selsarel.lands.impl.model.registry.LandRegistry;
import me.selsarel.lands.impl.model.role.LandRole;
import me.selsarel.lands.impl.model.war.active.NationWar;
import me.selsarel.lands.impl.model.world.LandChunkRef;
import me.selsarel.lands.impl.model.world.LandSpawn;
import me.selsarel.lands.impl.model.world.LandWorldRef;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.api.events.ChunkDeleteEvent;
import me.selsarel.lands.api.events.LandChatEvent;
import me.selsarel.lands.api.events.LandDeleteEvent;
import me.selsarel.lands.api.events.LandRenameEvent;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.events.land.LandConvertEvent;
import me.selsarel.lands.api.events.land.bank.LandBankBalanceChangedEvent;
import me.selsarel.lands.api.exceptions.LandAlreadyInNationException;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.api.framework.exceptions.IllegalUntrustException;
import me.selsarel.lands.api.framework.exceptions.NameAlreadyTakenException;
import me.selsarel.lands.api.framework.exceptions.OwnerUntrustException;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.api.land.Container;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.LandArea;
import me.selsarel.lands.api.land.LandCategory;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.levels.Level;
import me.selsarel.lands.api.levels.attribute.LevelAttribute;
import me.selsarel.lands.api.levels.attribute.impl.ChunksAttribute;
import me.selsarel.lands.api.levels.attribute.impl.UpkeepAttribute;
import me.selsarel.lands.api.levels.requirement.CachedRequirement;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.api.nation.invite.NationInvite;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.player.TrustedPlayer;
import me.selsarel.lands.api.war.enums.WarStatus;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Equality and hashCode use only the numeric id, so two instances with the same id are treated as
 * the same land in sets and maps; compareTo orders by rank value, which is independent of
 * equality.
 */
public class LandImpl extends LandBase implements Rankable, Land, LandDataHolder {

    private final UUID creatorUuid;
    /**
     * Pending nation invites; addNationInvite skips an invite that is already equal to one in the
     * list, so arrival order is kept with no repeats.
     */
    private final Collection<LandInvite> nationInvites = new ArrayList<>();
    /**
     * One container per world, keyed by the world's UID; addWorldContainer uses putIfAbsent, so
     * the first container stored for a world stays and later ones are ignored.
     */
    private final HashMap<UUID, WorldContainer> worldContainers = new HashMap<>();
    /**
     * Sub-areas that have no world reference, keyed by TextUtil.toKey of the area name, so two
     * sub-areas whose names map to the same key replace each other.
     */
    private final Map<String, AreaRef> subAreas = new HashMap<>();
    /**
     * Online players of this land; a concurrent set, because chat, boss bar and nation code
     * iterate it while players are added and removed.
     */
    private final ConcurrentSet<LandPlayerOnline> onlinePlayers = new ConcurrentSet<>();
    /**
     * Cached permission limits such as lands.members, filled from stored JSON, refreshed by
     * getLimit and loadLimit when the owner's values are available, and written back by toJson.
     */
    private final Map<String, Integer> limits = new HashMap<>();
    private final int id;
    /**
     * Read once at construction; later changes of the plugin's enabled state don't change
     * isWarField for this instance.
     */
    private final boolean warFieldEnabled = LandsPlugin.getInstance().isEnabled();
    /**
     * Boss bars keyed by a caller-chosen name; players that come online later are shown every bar
     * stored here.
     */
    private final Map<String, LandBossBar> bossBars = new ConcurrentHashMap<>();
    public boolean locked = false;
    /**
     * Members keyed by player UUID; isTrusted, member counts, the maximum-chunk sum and
     * membersJson all read this map.
     */
    public ConcurrentHashMap<UUID, LandMember> members;
    public LandRef nation;
    public long timer = 0;
    /**
     * Millisecond timestamp of the last owner change; 0 means the owner never changed and makes
     * getOwnerCooldown return 0.
     */
    private long ownerChangedAt;
    public LandSpawn spawn;
    public LandType landType;
    /**
     * Main area covering the land as a whole; the owner, base roles and most permission checks are
     * read from it.
     */
    protected DefaultArea defaultArea;
    @Nullable
    private LandCategoryImpl category;
    private double balance;
    @Nullable
    private String title;

    /**
     * Create a new LandImpl instance
     *
     * @param id        Id of land
     * @param uuid      Player UUID of creator
     * @param landType  Type of land
     * @param name      Name of land
     * @param membersjs JsonObject with members
     * @param spawn     Spawn of land
     * @param createdAt Created at timestamp
     * @param balance   Balance of land
     */
    public LandImpl(int id, UUID uuid, LandType landType,
                    String name, JsonObject membersjs, @Nullable LandSpawn spawn, long createdAt, double balance,
                    @Nullable String title, @Nullable JsonArray relations, @Nullable JsonObject limits,
                    @Nullable JsonObject base, long updatedAt, @Nullable LandCategoryImpl category, @Nullable JsonObject areas,
                    @Nullable JsonObject extra, @Nullable ItemStack icon) {
        // Camps and all other land types use different level tables; the level chosen here is what
        // landLevel() later casts to LandLevel.
        super(base, name, createdAt, updatedAt,
                relations, landType == LandType.CAMP ? Levels.CAMP : Levels.LAND,
                extra,
                icon);
        this.id = id;
        // The default area is built and loaded from the stored areas JSON before the remaining
        // fields are set; a null areas object is passed on as is.
        this.defaultArea = new DefaultArea(this, 0, areas);
        this.defaultArea.load();
        this.creatorUuid = uuid;
        this.landType = landType;
        this.category = category;
        this.spawn = spawn;

        // Each stored limit is read with getAsInt; a value that is not numeric makes that call
        // throw and aborts construction.
        if (limits != null) {
            for (Map.Entry<String, JsonElement> entry : limits.entrySet()) {
                this.limits.put(entry.getKey(), entry.getValue().getAsInt());
            }
        }

        this.balance = balance;

        // An empty or missing title leaves the field null, so getTitleMessage falls back to the
        // localized default title.
        if (title != null && title.length() != 0) {
            this.title = TextUtil.colorize(title);
        }

        this.members = new ConcurrentHashMap<>();

        // Each key must parse as a UUID and each value must be a JSON object; a missing "chunks"
        // entry counts as 0. The loop itself never writes into members: each LandMember is only
        // constructed and then loaded.
        if (membersjs != null) {
            for (Map.Entry<String, JsonElement> entry : membersjs.entrySet()) {
                JsonElement element = entry.getValue();
                UUID playerUID = UUID.fromString(entry.getKey());
                JsonObject member = element.getAsJsonObject();

                LandMember landMember = new LandMember(playerUID, this, member.has("chunks") ? member.get("chunks").getAsInt() : 0);
                landMember.load();
            }
        }
    }

    /**
     * Create a new LandImpl instance
     *
     * @param landType   Type of land
     * @param creatorUID Player UUID of creator
     * @param name       Name of land
     * @param ownerUID   Player UUID of owner
     */
    public LandImpl(LandType landType, @NotNull UUID creatorUID, String name,
                    @NotNull UUID ownerUID) {
        // Used for brand-new lands: the id comes from the database, the creation time is now, the
        // balance is 0 and every optional part is empty, so the default area starts from a null
        // areas object.
        this(Lands.getPlugin().getDatabase().nextId(0),
                creatorUID, landType, name, null, null, System.currentTimeMillis(), 0.0,
                null, null, null, null, 0, null, null, null, null);
        // The creation message is recorded before the owner is set; setOwner then adds the owner
        // as a member, which adds its own join message.
        this.addInboxMessage(new LandInboxMessage(InboxCategory.ALL, "general.created",
                new String[]{"{0}"}, new String[]{name}), false, null);
        this.setOwner(ownerUID);

        // A new land gets a war shield only while the plugin reports itself enabled.
        if (LandsPlugin.getInstance().isEnabled()) {
            this.addWarshield(LandsPlugin.getInstance().getMessage("shield.activation.shield_creation"));
        }

        // The idle time is reset and a level calculation is queued, so the new land gets its
        // starting level without waiting for some other change.
        this.markDirty();
        this.idleTime = 0;

        this.markLevelUpdate();
    }

    /**
     * While in a nation, alliances and enmities belong to the nation, so this and removeAlly,
     * addEnemy and removeEnemy do nothing for a land in a nation; getAllies and getEnemies then
     * read from the nation.
     */
    @Override
    public void addAlly(@NotNull LandBase holder, @Nullable Player player) {
        if (nation == null) {
            super.addAlly(holder, player);
        }
    }

    public long getOwnerChangedAt() {
        return ownerChangedAt;
    }

    /**
     * Places an area either into the world container of its world or, when it has no world
     * reference, into the sub-area map keyed by its name.
     */
    public void addArea(AreaRef area, boolean suppressEvent) {
        // An id already used anywhere in the land, in any world container or among the sub-areas,
        // makes the call a no-op.
        if (getAreaById(area.getId()) != null) {
            return; // already exists
        }

        LandWorldRef worldRef = area.getWorldRef();

        if (worldRef != null) {
            WorldContainer container = null;
            WorldContainer containerFromArea = area.getWorldContainer();

            // If the area still points at a container of a different world it is taken out of that
            // container first, so it isn't listed under two worlds.
            if (containerFromArea != null) {
                if (containerFromArea.getWorldRef().getWorld().equals(worldRef.getWorld())) {
                    container = containerFromArea;
                } else {
                    containerFromArea.removeArea(area);
                }
            }

            // Otherwise the land's container for the area's world is used, creating one when
            // absent.
            if (container == null) {
                container = this.getWorldContainer(worldRef.getWorld(), true);
            }

            container.addArea(area, suppressEvent);
        } else {
            this.addSubArea(area);
        }
    }

    @Override
    public boolean addBalance(double amount) {
        // A zero amount succeeds without touching the balance or firing the balance event.
        if (amount == 0) {
            return true;
        }

        if (amount > 0) {
            return this.setBalance(this.balance + amount);
        } else {
            // Withdrawals never take the balance below zero: with balance 50 and amount -80 the
            // sum is -30, so false is returned and the balance stays 50.
            final double sum = this.balance + amount;

            if (sum < 0) {
                return false;
            }

            return this.setBalance(sum);
        }
    }

    @Override
    public void removeAlly(@NotNull LandBase holder, @Nullable Player player) {
        if (nation == null) {
            super.removeAlly(holder, player);
        }
    }

    @Override
    public void addRole(LandRole role) {
        this.getBaseArea().addRole(role);
    }

    public void addNationInvite(LandInvite invite) {
        if (nationInvites.contains(invite)) {
            return;
        }

        nationInvites.add(invite);
    }

    /**
     * @return Maximum balance of land
     */
    public final double getMaxBalance() {
        // A configured maximum below 1 means no cap; otherwise the cap is at least the current
        // upkeep, so with max 1000 and upkeep 1500 the land may hold 1500.
        final double max = ConfigHolder.getConfig().getDouble("land.bank.max-balance");
        return max < 1 ? Double.MAX_VALUE : Math.max(max, this.getUpkeepCosts());
    }

    /**
     * Registers the player as online for this land, marks its member entry online, and shows it
     * every boss bar currently stored.
     */
    public void addOnlinePlayer(LandPlayerOnline landPlayer) {
        onlinePlayers.add(landPlayer);

        LandMember member = members.get(landPlayer.getUID());

        // A player without a member entry gets a new LandMember that is loaded, so setOnline
        // always has an object to act on.
        if (member == null) {
            member = new LandMember(landPlayer.getUID(), this);
            member.load();
        }

        member.setOnline();
        this.bossBars.values().forEach(bar -> bar.addPlayer(landPlayer));
    }

    public void showBossBars(LandPlayerOnline landPlayer) {
        this.bossBars.values().forEach(bar -> bar.addPlayer(landPlayer));
    }

    @Override
    public <M extends GenericLevel<M, S, V, T>, S extends RequirementSet<V, T>, V extends RequirementType, T extends GenericAttribute<V>> void applyLevel(M currentLevel) {
        // Camps don't use the inherited level application; they go through LevelUtil with the
        // level_camp key and no further values.
        if (this.landType != LandType.CAMP) {
            super.applyLevel(currentLevel);
        } else {
            LevelUtil.applyLevel(currentLevel, "level_camp",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
        }
    }

    @Override
    public boolean banPlayer(@NotNull UUID playerUID) {
        return this.banMember(playerUID, (Player) null);
    }

    /**
     * Tries the ban in every area; the result is true when at least one area reported a ban.
     */
    public boolean banMember(@NotNull UUID playerUID, @Nullable Player offender) {
        boolean banned = false;

        for (MapArea rel : this.getAllAreas()) {
            if (rel.banPlayer(playerUID, offender)) {
                banned = true;
            }
        }

        return banned;
    }

    /**
     * Existing members always pass, so re-adding one never fails; others pass while the member
     * count is below getLimit("lands.members"), e.g. 4 members with a limit of 5 allows one more.
     */
    public boolean canAddMember(UUID playerUID) {
        if (this.members.containsKey(playerUID)) {
            return true;
        }

        return this.getMembersAmount() < this.getMaxMembers();
    }

    /**
     * Only the owner or a player holding the lands.admin.land_edit permission may interact.
     */
    @Override
    public boolean canInteract(@NotNull LandPlayerOnline player) {
        return isOwnerOrAdmin(player);
    }

    @Override
    public boolean checkPermission(LandPlayerOnline player, UUID uuid, boolean msg) {
        return this.getBaseArea().checkPermission(player, uuid, msg);
    }

    @Override
    public boolean checkPermission(LandPlayerOnline player, LandFlag flag, boolean msg) {
        return this.getBaseArea().checkPermission(player, flag, msg);
    }

    @Override
    public boolean checkPermission(@NotNull LandPlayerOnline player, @NotNull RoleFlag role, boolean message) {
        return this.getBaseArea().checkPermission(player, role, message);
    }

    @Override
    public boolean hasPermission(UUID player, RoleFlag role) {
        return getBaseArea().hasPermission(player, role);
    }

    /**
     * Checks run in a fixed order, spawn set, spawn-teleport flag on the default area, entry into
     * the area at the spawn, then an active war, and the first failure decides the result.
     */
    @Override
    public SpawnResult checkSpawnTeleport(LandPlayer landPlayer, boolean message) {
        final Location land_spawn = this.getSpawn();

        // The player is cast to LandPlayerOnline only to send the message, so the message path
        // requires an online player.
        if (land_spawn == null) { // check if available
            if (message) {
                ((LandPlayerOnline) landPlayer).sendMessage("spawn.not-exist", new String[]{"{land}"}, new String[]{this.getColorName()});
            }

            return SpawnResult.NO_SPAWN_SET;
        }

        final boolean bypassed = getBaseArea().checkPermission((LandPlayerOnline) landPlayer, Flags.SPAWN_TELEPORT, null, message);

        if (!bypassed) {
            return SpawnResult.NOT_ALLOWED;
        }

        // The area at the spawn point can have its own bans, so passing the land-wide flag check
        // is not enough.
        final MapArea area = this.getAreaAt(land_spawn);

        if (area != null) {
            final boolean canEnter = area.canEnter(landPlayer, message);

            if (!canEnter) { // check if player is allowed to enter (check land areas bans)
                return SpawnResult.NOT_ALLOWED_ENTER;
            }
        }

        // During the fight phase of a war only members may teleport; anyone else gets
        // SpawnResult.WAR, with the remaining war time in the message.
        if (war != null && war.getStatus() == WarStatus.FIGHT && !isTrusted(landPlayer)) {
            if (message) {
                Lands2.getInstance().getMessages().sendMessage(landPlayer.getPlayer(), "spawn.war",
                        new String[]{"{land}", "{time}"},
                        new String[]{this.getColorName(), war.getTimeLeft()});
            }

            return SpawnResult.WAR;
        }

        return SpawnResult.SUCCESS;
    }

    /**
     * Removes each area whose canBeRemoved check passes for the player, without a player to report
     * to.
     */
    public void kickFromAreas(UUID playerUID) {
        for (AreaRef area : this.getAreaRefs()) {
            if (area.canBeRemoved(playerUID)) {
                area.removeFromLand((Player) null, false, true);
            }
        }
    }

    /**
     * Creates the world container when missing; a world the database does not handle yields null
     * and the claim returns false.
     */
    @Override
    public boolean claimChunk(@Nullable LandPlayer landPlayer, @NotNull World world, int x, int z) {
        WorldContainer container = this.getWorldContainer(world, true);
        return container != null && container.claimChunk(landPlayer, x, z, false,
                true, false, true, true);
    }

    /**
     * Chunks are only added to an existing container, and the bounds claims run in a scheduled
     * task rather than on the calling thread.
     */
    public void addChunks(World world, Collection<? extends ChunkCoordinate> chunks) {
        WorldContainer container = this.getWorldContainer(world);

        if (container != null) {
            Lands2.getScheduler().runTask(() -> {
                chunks.forEach(coordinate -> container.bounds.claim(container, coordinate.x, coordinate.z, true));
            });
        }
    }

    /**
     * Same path as claimChunk but with caller-chosen event suppression and permission check;
     * setBlocks is passed for two of the container's flags.
     */
    public boolean claimChunkWith(@Nullable LandPlayer landPlayer, World world,
                                  int x, int z, boolean suppressEvent, boolean setBlocks,
                                  boolean checkPermission) {
        WorldContainer container = this.getWorldContainer(world, true);
        return container != null && container.claimChunk(landPlayer, x, z, suppressEvent,
                setBlocks, setBlocks, false, checkPermission);
    }

    /**
     * Orders by rank value only, so lands of equal rank compare as 0 even though equals still
     * tells them apart by id.
     */
    @Override
    public int compareTo(Rankable o) {
        return Long.compare(getRankValue(), o.getRankValue());
    }

    /**
     * The future completes with false when the delete event is cancelled, any container fails to
     * unclaim, or an exception is thrown, and with true right away when the land no longer exists.
     */
    public CompletableFuture<Boolean> deleteLand(@Nullable LandPlayerOnline landPlayer, @NotNull DeleteReason reason,
                                                 boolean suppressEvent, boolean returnAll) {
        if (!exists()) {
            return CompletableFuture.completedFuture(true);
        }

        // The work runs on the database's async executor; only the claim-block hand-out is sent
        // back through the scheduler.
        return CompletableFuture.supplyAsync(() -> {
            if (!suppressEvent && UpdateChecker.callEvent2(new LandDeleteEvent(this, reason, landPlayer))) {
                return false;
            }

            Lands2.log("Deleting land. Reason: " + reason.toString() + " Land: " + this.toString());
            @Nullable Player player;

            if (landPlayer != null) {
                player = landPlayer.getPlayer();
                final MapView view = landPlayer.getMapView();

                if (view != null) {
                    view.setVisible(false);
                }
            } else {
                player = null;
            }

            // The refund starts at the bank balance; only for a LAND with a known player and
            // returnAll set is the refund for free, unclaimed chunks added through
            // ChunkClaimer.calculateRefund.
            double refund = this.getBalance(); // left money
            int claims = 0;

            if (returnAll && landType == LandType.LAND && player != null) {
                final int freeClaimed = countFreeChunks();
                refund = refund + ChunkClaimer.calculateRefund(player, freeClaimed, 1, true);
            }

            // The default area is prepared for deletion before any container is unclaimed.
            defaultArea.prepareDelete(landPlayer);
            boolean success = true;

            for (WorldContainer container : this.getWorldContainers()) {
                // Claimed chunks are counted before unclaiming so the player can get that many
                // claim blocks back; camps are not counted and so give none.
                if (landType != LandType.CAMP) {
                    for (LandChunkRef chunk : container.getChunkRefs()) {
                        if (chunk.isClaimed()) {
                            claims++;
                        }
                    }
                }

                // Every container is unclaimed even after one fails, but a single failure skips
                // all of the cleanup below and the refund.
                if (!container.unclaimAll(landPlayer, reason, ChunkDeleteEvent.UnclaimType.LAND_DELETION, suppressEvent)) {
                    success = false;
                }
            }

            if (success) {
                // The war and nation links go first, then the database entry, the online player
                // links and the base state, and the id is released last.
                this.leaveWar(); // remove action war if necesarry
                LandRef nationRef = this.getNationRef();

                if (nationRef != null) {
                    // If this land owns its nation the whole nation is deleted; otherwise only
                    // this land leaves it.
                    if (nationRef.isOwnerLand(this)) {
                        nationRef.delete(null);
                    } else {
                        nationRef.removeLand((Land) this, player);
                    }
                }

                // delete from listeners and collections from plugin
                Lands.getPlugin().getDatabase().removeLand(this);

                // A copy is iterated so that removeLand may change onlinePlayers without
                // disturbing the loop.
                for (LandPlayerOnline online : new ArrayList<>(onlinePlayers)) {
                    online.removeLand(this);
                }

                super.clearState();
                Lands.getPlugin().getDatabase().removeId(this.getId());

                // give money back
                if (refund != 0) {
                    // Without an online player the money goes to the owner's offline player
                    // record.
                    Lands.getPlugin().getEconomy().give(player != null ? player : ServerUuids.getOfflinePlayer(this.getOwnerUID()), refund);
                }
            }

            // Claim blocks are only given when deletion succeeded, a player is present and
            // returnAll is set; e.g. 12 claimed chunks give 12 CLAIM_BLOCK items.
            if (success && player != null && returnAll && claims != 0) {
                final int finalClaims = claims;
                Lands2.getScheduler().runTask(() -> {
                    InventoryUtil.giveItems(player.getInventory(), ItemFactory.createItem(ItemType.Kind.CLAIM_BLOCK, player.getUniqueId()), finalClaims);
                });
            }

            return success;
        }, Lands.getPlugin().getDatabase().getAsyncExecutor()).exceptionally(throwable -> {
            Lands2.log("Failed to delete land: " + this.getName(), throwable);
            return false;
        });
    }

    @Override
    public CompletableFuture<Boolean> delete(@Nullable LandPlayer landPlayer) {
        return delete(landPlayer, DeleteReason.PLUGIN);
    }

    /**
     * API deletion always suppresses the delete event and returns everything; the cast requires an
     * online land player or null.
     */
    @Override
    public CompletableFuture<Boolean> delete(@Nullable LandPlayer landPlayer, @NotNull DeleteReason reason) {
        return this.deleteLand((LandPlayerOnline) landPlayer, reason, true, true);
    }

    /**
     * The future from the newer delete is dropped, so callers can't tell whether deletion worked.
     */
    @Override
    @Deprecated
    public void delete(@Nullable Player player) {
        this.delete(player == null ? null : Lands.getPlugin().getDatabase().getLandPlayer(player), DeleteReason.DEFAULT);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Land)) {
            return false;
        }

        return this.getId() == ((LandImpl) o).getId();
    }

    /**
     * A land exists only while the database still finds it under its command name, so this turns
     * false after deletion.
     */
    @Override
    public boolean exists() {
        return Lands.getPlugin().getDatabase().getLandByName(this.getCMDName()) != null;
    }

    /**
     * Pushes updated flag values into every area. Role flags reach each role assignment that the
     * flag's update predicate accepts, only in the default area unless the flag applies in
     * subareas; natural flags apply to every area; each area is then marked dirty.
     */
    public void updateFlags(Collection<Flag<?>> flags) {
        for (MapArea area : getAllAreas()) {
            final boolean isDefault = area.isDefault();

            for (Flag<?> flag : flags) {
                if (flag instanceof RoleFlag) {
                    final RoleFlag roleFlag = (RoleFlag) flag;

                    if (!isDefault && !flag.isApplyInSubareas()) {
                        continue;
                    }

                    for (LandRoleAssignment assignment : area.getAssignments()) {
                        if (!roleFlag.getUpdatePredicate().test(assignment)) {
                            continue;
                        }

                        assignment.applyFlag(roleFlag);
                    }
                } else if (flag instanceof NaturalFlag) {
                    area.applyNaturalFlag((NaturalFlag) flag);
                }
            }

            area.markDirty();
        }
    }

    /**
     * Returns a new list with the default area first, then each world container's areas; sub-areas
     * without a world are not included.
     */
    public Collection<MapArea> getAllAreas() {
        Collection<MapArea> all = new ArrayList<>();

        if (defaultArea != null) {
            all.add(defaultArea);
        }

        this.getWorldContainers().forEach(rel -> all.addAll(rel.getAreas()));
        return all;
    }

    @NotNull
    @Override
    public Collection<LandBase> getAllies() {
        return nation == null ? super.getAllies() : nation.getAllies();
    }

    /**
     * Spaces and color codes are removed before matching and names compare ignoring case, e.g. "My
     * Farm" is matched as "MyFarm"; sub-areas are looked up by key only when no regular area
     * matches.
     */
    public MapArea getAreaByName(String name) {
        name = ChatColor.stripColor(name.replace(" ", ""));

        for (MapArea rel : this.getAllAreas()) {
            if (rel.getName().equalsIgnoreCase(name)) {
                return rel;
            }
        }

        return subAreas.get(TextUtil.toKey(name));
    }

    /**
     * When the land has no container in that world the default area is returned; null can still
     * come from the container's own lookup.
     */
    @Nullable
    public MapArea getAreaAt(Location location) {
        WorldContainer container = this.getWorldContainer(Objects.requireNonNull(location.getWorld(), "world can't be null"));

        if (container == null) {
            return this.defaultArea;
        }

        return container.getAreaAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * Searches world containers first, then sub-areas; null means the id is unused.
     */
    public AreaRef getAreaById(int id) {
        for (WorldContainer container : this.getWorldContainers()) {
            final AreaRef area = container.getArea(id);

            if (area != null) {
                return area;
            }
        }

        for (AreaRef area : this.getSubAreas()) {
            if (area.getId() == id) {
                return area;
            }
        }

        return null;
    }

    @Override
    public MapArea getMainArea() {
        return this.defaultArea;
    }

    /**
     * World areas only, without the default area or sub-areas.
     */
    public Collection<AreaRef> getAreaRefs() {
        ArrayList<AreaRef> all = new ArrayList<>();

        this.getWorldContainers().forEach(container -> all.addAll(container.getAreas()));
        return all;
    }

    @NotNull
    public Optional<Collection<AreaRef>> findAreas(World world, LandWorldRef worldRef, boolean gaps) {
        WorldContainer worldContainer = this.getWorldContainer(world, false);

        if (worldContainer == null) {
            return Optional.empty();
        }

        return worldContainer.findAreas(worldRef, gaps);
    }

    public int getAreaCount() {
        int amount = 0;

        for (WorldContainer container : this.getWorldContainers()) {
            amount += container.getAreas().size();
        }

        return amount;
    }

    /**
     * Adds the sub-areas to the new list from getAllAreas, so the default area is included too.
     */
    public Collection<MapArea> getAllAreasWithSub() {
        Collection<MapArea> areas = getAllAreas();
        areas.addAll(subAreas.values());
        return areas;
    }

    /**
     * Builds the list of area names; with defaultArea true the land's own name fills one extra,
     * last slot.
     */
    public String[] getAreaNames(boolean subareas, boolean defaultArea) {
        Collection<MapArea> areas;

        if (subareas) {
            areas = getAllAreasWithSub();
        } else {
            // Without subareas only world areas are used; they don't include the base area, so the
            // removal below has nothing to remove in that case.
            areas = (Collection) this.getAreaRefs();
        }

        if (!defaultArea) {
            areas.remove(getBaseArea());
        }

        // one extra slot for the land name
        String[] names = new String[areas.size() + (defaultArea ? 1 : 0)];

        // Example: world areas farm and shop with subareas false and defaultArea true give an
        // array of length 3: farm, shop, then the land name.
        int i = -1;

        for (MapArea area : areas) {
            i++;
            names[i] = area.getName();
        }

        if (defaultArea) {
            i++;
            names[i] = getName();
        }

        return names;
    }

    @Override
    public double getBalance() {
        return balance;
    }

    @Override
    public String getBalanceDisplay() {
        return MoneyFormat.format(this.balance);
    }

    /**
     * Merges the members of all areas into a new set, so a UUID trusted in several areas appears
     * once.
     */
    public Set<UUID> getAllMemberUuids() {
        Set<UUID> all = new HashSet<>();

        for (MapArea rel : this.getAllAreas()) {
            all.addAll(rel.getMemberUuids());
        }

        return all;
    }

    /**
     * Adds up getTimestamp() of every world container; a land with no containers gives 0.
     */
    public long getTotalValue() {
        long value = 0;

        for (WorldContainer container : this.getWorldContainers()) {
            value = value + container.getTimestamp();
        }

        return value;
    }

    /**
     * Values are cached per key in cachedRequirements; the first call computes through the
     * registered CachedRequirement, and an unknown key throws IllegalArgumentException instead of
     * returning 0.
     */
    @Override
    public float getCachedRequirement(@NotNull String key) {
        final Float cached = cachedRequirements.get(key);

        if (cached != null) {
            return cached;
        }

        final CachedRequirement requirement = Levels.requirements.get(key);

        if (requirement == null) {
            throw new IllegalArgumentException("The requirement '" + key + "' isn't a CachedRequirement or doesn't exist at all.");
        }

        final float value = requirement.retrieveValue(this);
        cachedRequirements.put(key, value);
        return value;
    }

    @Nullable
    public LandCategoryImpl getLandCategory() {
        return this.category;
    }

    public void setCategory(@Nullable LandCategoryImpl category) {
        this.category = category;
    }

    /**
     * Returns null, not an empty collection, when the land has no container in that world.
     */
    @Override
    public Collection<me.selsarel.lands.api.land.ChunkCoordinate> getChunks(@NotNull World world) {
        WorldContainer container = getWorldContainer(world);
        return container != null ? (Collection<me.selsarel.lands.api.land.ChunkCoordinate>) container.getChunks() : null;
    }

    @Override
    public int getChunksAmount() {
        return getSize();
    }

    /**
     * Gets the world container of a world
     *
     * @param world World source
     * @return World conainer if existing in land, else null
     */
    @Nullable
    public WorldContainer getWorldContainer(@NotNull World world) {
        return getWorldContainer(world, false);
    }

    /**
     * With createNew, a missing container is built from the database's world data, but this method
     * does not put it into worldContainers; addWorldContainer stores containers. Worlds without
     * world data give null.
     */
    public WorldContainer getWorldContainer(World world, boolean createNew) {
        WorldContainer container = worldContainers.get(world.getUID());

        if (container == null && createNew) {
            WorldData data = Lands.getPlugin().getDatabase().getWorldData(world);

            if (data == null) {
                return null; // world isn't handled
            }

            container = new WorldContainer(this, data);
        }

        return container;
    }

    /**
     * Returns the container only when it holds chunk x, z; otherwise null.
     */
    public WorldContainer getContainerAt(@NotNull World world, int x, int z) {
        WorldContainer container = getWorldContainer(world, false);
        return container != null && container.hasChunk(x, z) ? container : null;
    }

    @NotNull
    @Override
    public Collection<? extends Container> getContainers() {
        return worldContainers.values();
    }

    public Collection<WorldContainer> getWorldContainers() {
        return worldContainers.values();
    }

    @NotNull
    public DefaultArea getBaseArea() {
        return defaultArea;
    }

    @NotNull
    @Override
    public Collection<LandBase> getEnemies() {
        return nation == null ? super.getEnemies() : nation.getEnemies();
    }

    /**
     * The owner pays no tax, so an owner UUID gives 0; any argument that is not a UUID becomes
     * null before the per-area estimates are summed.
     */
    @Override
    public double getEstimatedTaxRevenue(@Nullable Object trusted, boolean all, boolean multiply) {
        if (trusted instanceof UUID) {
            final UUID trustedUUID = (UUID) trusted;

            if (this.isOwner(trustedUUID)) {
                return 0;
            }
        } else {
            trusted = null; // ignore
        }

        double estimate = 0;

        for (MapArea area : this.getAllAreas()) {
            estimate += area.getEstimatedTaxRevenue(trusted, all, multiply);
        }

        return estimate;
    }

    @Override
    public int getId() {
        return id;
    }

    @NotNull
    public UUID getCreatorUuid() {
        return creatorUuid;
    }

    /**
     * Returns the first role found, scanning the default area and then the world areas; findRoles
     * collects all of them.
     */
    @Override
    public LandRole getRole(UUID playerUUID) {
        for (MapArea area : getAllAreas()) {
            LandRole role = area.getRole(playerUUID);

            if (role != null) {
                return role;
            }
        }

        return null;
    }

    @Override
    public Collection<LandRole> getAllRoles() {
        Collection<LandRole> roles = new ArrayList<>();

        for (MapArea area : getAllAreas()) {
            roles.addAll(area.getRoles());
        }

        return roles;
    }

    /**
     * Returns null, not an empty list, when the player has no role in any area.
     */
    @Nullable
    public Collection<LandRole> findRoles(UUID player) {
        Collection<LandRole> roles = null;

        for (MapArea area : getAllAreas()) {
            LandRole role = area.getRole(player);

            if (role != null) {
                if (roles == null) {
                    roles = new ArrayList<>();
                }

                roles.add(role);
            }
        }

        return roles;
    }

    @NotNull
    @Override
    public LandImpl getLand() {
        return this;
    }

    @Override
    public LandType getLandType() {
        return landType;
    }

    /**
     * Finds the chunk with the smallest (oldest) or largest claim time across all worlds; ties
     * keep the chunk seen first, empty containers are skipped, and null means no chunk refs at
     * all. E.g. claim times 300, 100, 200 with oldest true give the 100 chunk.
     */
    @Nullable
    public LandChunkRef getExtremeChunk(boolean oldest) {
        LandChunkRef extreme = null;

        for (WorldContainer container : this.getWorldContainers()) {
            Iterator<LandChunkRef> iterator = container.getChunkRefs().iterator();

            if (!iterator.hasNext()) {
                continue;
            }

            if (extreme == null) {
                extreme = iterator.next();
            }

            while (iterator.hasNext()) {
                final LandChunkRef chunk = iterator.next();

                if (oldest) {
                    if (chunk.getClaimedAt() < extreme.getClaimedAt()) {
                        extreme = chunk;
                    }
                } else {
                    if (chunk.getClaimedAt() > extreme.getClaimedAt()) {
                        extreme = chunk;
                    }
                }
            }
        }

        return extreme;
    }

    /**
     * The cast requires level to hold a LandLevel.
     */
    @NotNull
    public LandLevel landLevel() {
        return (LandLevel) level;
    }

    /**
     * Admin lands get 1000000. With the owner online the value comes from the placeholder service
     * and is cached in limits; offline, the cached value is used, or 0 when none is stored.
     */
    public int getLimit(String limit) {
        if (landType == LandType.ADMIN) {
            return 1000000;
        }

        final Player player = Bukkit.getPlayer(getOwnerUID());

        if (player != null) {
            int value = Lands2.getInstance().getPlaceholderService().getLimit(player, limit);
            this.limits.put(limit, value);
            return value;
        }

        return limits.getOrDefault(limit, 0);
    }

    @Override
    public int getMaxChunks() {
        return this.getMaxChunks(true);
    }

    @Override
    @Deprecated
    public int getMaxChunks(boolean addBlocks) {
        return this.countMaxChunks(addBlocks, true);
    }

    /**
     * Sums member support claims, skipping the owner when addOwner is false, and with addBlocks
     * adds the chunks attribute of the land level and of the nation level. Admin lands are
     * unlimited.
     */
    public int countMaxChunks(boolean addBlocks, boolean addOwner) {
        if (landType == LandType.ADMIN) {
            return Integer.MAX_VALUE;
        }

        int claims = 0;

        for (LandMember member : members.values()) {
            if (!addOwner && this.isOwner(member.uuid)) {
                continue;
            }

            claims = claims + member.getSupportClaims();
        }

        if (addBlocks) {
            ChunksAttribute attribute = (ChunksAttribute) level.getAttribute("chunks");

            if (attribute != null) {
                claims = claims + attribute.getValue();
            }

            LandRef nationRef = getNationRef();

            if (nationRef != null) {
                ChunksAttribute values = (ChunksAttribute) nationRef.nationLevel().getAttribute("chunks");

                if (values != null) {
                    claims = claims + values.getValue();
                }
            }
        }

        // A negative sum, such as one that has overflowed int, is replaced by 1000000000.
        if (claims < 0) {
            claims = 1000000000;
        }

        return claims;
    }

    @Override
    public int getMaxMembers() {
        return getLimit("lands.members");
    }

    @Override
    public int getMembersAmount() {
        return members.size();
    }

    @Nullable
    public LandRef getNationRef() {
        return this.nation;
    }

    /**
     * Joining throws when the land is already in a different nation; the same nation again just
     * re-applies. Leaving keeps the nation for an online player who has another land in the same
     * nation. The field is set only at the end, so the leaving branch can still read the old
     * nation.
     */
    public void setNation(LandRef nation) {
        if (nation != null) {
            if (this.nation != null && !this.nation.equals(nation)) {
                throw new LandAlreadyInNationException(this);
            }

            this.defaultArea.setNation(nation);

            for (MapArea area : this.getAreaRefs()) {
                area.setNation(nation);
            }

            this.refreshRelations();

            for (LandPlayerOnline online : this.getOnlineLandPlayers()) {
                online.updateNation(nation, true);
            }
        } else {
            if (this.nation != null) {
                for (LandPlayerOnline online : getOnlineLandPlayers()) {
                    boolean keep = false;

                    // This land is skipped by id; only the player's other lands can keep the
                    // nation.
                    for (LandImpl otherLand : online.getLands()) {
                        if (otherLand.getId() == this.id) {
                            continue;
                        }

                        if (this.nation.equals(otherLand.nation)) {
                            keep = true;
                            break;
                        }
                    }

                    if (!keep) {
                        online.removeNation(this.nation);
                    }
                }

                for (MapArea area : getAllAreas()) {
                    area.clearNation();
                }
            }
        }

        this.nation = nation;
    }

    @NotNull
    public Collection<? extends NationInvite> getInvites() {
        return this.nationInvites;
    }

    /**
     * Returns the lowest unused id from 1 upward, e.g. ids 1, 2 and 4 in use give 3; 100000 is
     * returned once 1 to 99999 are all taken.
     */
    public int nextFreeAreaId() {
        for (int i = 1; i < 100000; i++) {
            if (this.getAreaById(i) == null) {
                return i;
            }
        }

        return 100000;
    }

    /**
     * Synchronized on the land so two calls don't scan at the same time. Returns the smallest
     * positive role id not used by any assignment in any area, sub-areas included; e.g. ids 1, 2
     * and 4 in use give 3. Each candidate rescans all areas.
     */
    public synchronized int nextRoleId() {
        final Collection<MapArea> areas = this.getAllAreasWithSub();
        int i = 1;

        loop:
        while (true) {
            boolean found = false;

            for (MapArea area : areas) {
                for (LandRoleAssignment assignment : area.getAssignments()) {
                    if (assignment.getRoleId() == i) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    break;
                }
            }

            if (found) {
                i++;
                continue loop;
            }

            break;
        }

        return i;
    }

    @NotNull
    @Override
    public Collection<LandPlayerOnline> getOnlineLandPlayers() {
        // Returns the live concurrent set itself, not a copy.
        return this.onlinePlayers;
    }

    @NotNull
    @Override
    public Collection<Player> getOnlinePlayers() {
        // Entries whose getPlayer() is null are left out, so this list can be shorter than
        // getOnlineCount().
        ArrayList<Player> players = new ArrayList<>();
        this.onlinePlayers.forEach(player -> {
            final Player playerP = player.getPlayer();
            if (playerP != null) {
                players.add(playerP);
            }
        });
        return players;
    }

    @NotNull
    @Override
    public UUID getOwnerUID() {
        return defaultArea.getOwnerUID();
    }

    @Override
    public LandRoleAssignment getRoleOf(UUID uuid) {
        return defaultArea.getRoleOf(uuid);
    }

    @Override
    public LandRoleAssignment getRoleOf(String npcName) {
        return defaultArea.getRoleOf(npcName);
    }

    @Override
    public Collection<LandRoleAssignment> getBaseRoles() {
        return defaultArea.getAssignments();
    }

    public Collection<AreaRef> getSubAreas() {
        return subAreas.values();
    }

    @Override
    @Deprecated
    public int getSize() {
        return countClaims(null, false);
    }

    /**
     * With per-world limits enabled and a world given, only that world's container counts;
     * otherwise every world is summed. The ignore-max setting only applies when addBlocks is true
     * and is passed to each container's countChunks.
     */
    public int countClaims(@Nullable World world, boolean addBlocks) {
        final ConfigHolder config = ConfigHolder.getConfig();

        final boolean claimsPerWorld = config.getBoolean("land.claim-limits-per-world");
        final boolean ignoreMax = addBlocks && config.getBoolean("land.claimblock.ignore-max");
        int claims = 0;

        for (WorldContainer container : this.getWorldContainers()) {
            if (!claimsPerWorld || world == null || container.getWorldRef().getWorld().equals(world)) {
                claims = claims + container.countChunks(ignoreMax);
            }
        }

        return claims;
    }

    /**
     * Counts chunk refs that are not claimed; deleteLand uses this count for the refund.
     */
    public int countFreeChunks() {
        int free = 0;

        for (WorldContainer worldContainer : getWorldContainers()) {
            for (LandChunkRef chunk : worldContainer.getChunkRefs()) {
                if (!chunk.isClaimed()) {
                    free++;
                }
            }
        }

        return free;
    }

    public boolean hasSpawn() {
        return spawn != null;
    }

    @Override
    public Location getSpawn() {
        // A spawn object that exists but is not set counts as no spawn, so hasSpawn can be true
        // while this returns null.
        return spawn == null || !spawn.isSet() ? null : spawn.getLocation();
    }

    @Override
    public void setSpawn(@Nullable Location spawn) {
        if (spawn == null) {
            this.spawn = null;
            return;
        }

        this.spawn = new LandSpawn(spawn);
    }

    /**
     * Falls back to the location of the oldest claimed chunk when no spawn is set; null when there
     * is neither.
     */
    @Nullable
    public Location getSpawnOrDefault() {
        Location location = this.getSpawn();

        if (location != null) {
            return location;
        }

        final LandChunkRef chunk = getExtremeChunk(true);

        return chunk != null ? chunk.getLocation() : null;
    }

    @Override
    public Collection<? extends LandArea> getSubAreas(@NotNull World world) {
        final WorldContainer container = getWorldContainer(world);
        return container != null ? container.getSubAreas() : null;
    }

    /**
     * Strips colors and cuts the text to TITLE_MAX_LENGTH characters; toJson stores this form, so
     * saved titles carry no colors.
     */
    public String getStrippedTitle() {
        if (title != null) {
            String stripped = TextUtil.stripColors(title);

            if (stripped.length() > LandLimits.TITLE_MAX_LENGTH) {
                stripped = stripped.substring(0, LandLimits.TITLE_MAX_LENGTH);
            }

            return stripped;
        }

        return null;
    }

    /**
     * A custom title is formatted for the player when one is given; without a title the localized
     * land.title.<type> message is used. Then %owner%, %player%, %nation% and %level% are
     * replaced; with no player %player% stays as is, and with no nation the value.none string is
     * used.
     */
    @NotNull
    @Override
    public String getTitleMessage(@Nullable Player player) {
        String format = this.title != null
                ? (player == null ? this.title : Lands2.getInstance().getFormatter().format(player, this.title))
                : Lands2.getInstance().getMessages().getMessage(player, "land.title." + this.landType.toString());

        // replace placeholders
        format = StringUtils.replaceEach(format, new String[]{"%owner%", "%player%", "%nation%", "%level%"}, new String[]{Lands2.getInstance().getUtils().getName(this.getOwnerUID()),
                (player != null ? player.getName() : "%player%"),
                (nation != null ? nation.getColorName() : Lands2.getInstance().getMessages().getString("value.none")),
                this.landLevel().level});

        return format;
    }

    /**
     * &k codes are removed before colorizing, a title with no color becomes gray, and a title
     * whose visible text is longer than TITLE_MAX_LENGTH throws instead of being cut. null clears
     * the title.
     */
    @Override
    public void setTitleMessage(@Nullable String title) {
        if (title != null) {
            title = TextUtil.colorize(title.replace("&k", ""));

            // default to gray if no color is set
            if (ChatColor.getLastColors(title).isEmpty()) {
                title = ChatColor.GRAY + title;
            }

            if (TextUtil.stripColors(title).length() > LandLimits.TITLE_MAX_LENGTH) {
                throw new IllegalArgumentException("The title is too long. Max: " + LandLimits.TITLE_MAX_LENGTH);
            }

            this.title = title;
        } else {
            this.title = null;
        }
    }

    /**
     * Unlike countClaims, this always sums every world with ignore-max off.
     */
    public int countChunks() {
        int count = 0;

        for (WorldContainer container : this.getWorldContainers()) {
            count += container.countChunks(false);
        }

        return count;
    }

    /**
     * Never returns null: a non-member gets a fresh LandMember that this method does not put into
     * members.
     */
    @NotNull
    public LandMember getMember(@NotNull UUID player) {
        final LandMember member = members.get(player);
        return member != null ? member : new LandMember(player, this);
    }

    @NotNull
    @Override
    public Set<UUID> getMemberUuids() {
        // Returns the live key view of members.
        return this.members.keySet();
    }

    @Override
    public HolderType getType() {
        return HolderType.LAND;
    }

    /**
     * Only LAND-type lands pay upkeep, and only when the config is enabled. Without a nation it is
     * the per-chunk cost times chunks, then modified by the level's upkeep attribute; e.g. 2.5 per
     * chunk and 10 chunks give 25. The nation's owner land pays 0, other nation lands pay nation
     * tax times chunks. MoneyFormat rounds the result.
     */
    @Override
    public double getUpkeepCosts() {

        final ConfigHolder config = ConfigHolder.getConfig();

        if (config.isEnabled()) {
            if (landType == LandType.LAND) {
                LandRef nation = this.getNationRef();
                double upkeep;
                if (nation == null) {
                    upkeep = config.getDouble("upkeep.per-chunk") * this.getSize();

                    LevelAttribute attribute = this.level.getAttribute("upkeep");
                    if (attribute != null) {
                        upkeep = ((UpkeepAttribute) attribute).modifyUpkeep(upkeep);
                    }
                } else {
                    if (nation.getOwnerLand().equals(this)) {
                        upkeep = 0.0;
                    } else {
                        upkeep = nation.getTax() * this.getSize();
                    }
                }

                return MoneyFormat.round(upkeep);
            }
        }

        return 0.0;
    }

    /**
     * Without a nation the set holds this land, each allied land and every land of each allied
     * nation; with a nation the nation's own list is returned.
     */
    @Override
    @NotNull
    public Collection<LandImpl> getAlliedLands() {
        if (nation == null) {
            Set<LandImpl> ally = new HashSet<>();
            ally.add(this);

            for (LandBase base : getAllies()) {
                if (base.getType() == HolderType.LAND) {
                    ally.add((LandImpl) base);
                } else {
                    ally.addAll(((LandRef) base).getLands());
                }
            }

            return ally;
        } else {
            return nation.getAlliedLands();
        }
    }

    @Override
    public String getWarName() {
        return Lands2.getInstance().getConfig().getString("war.name.land") + this.getColorName();
    }

    @NotNull
    @Override
    public CompletableFuture<Location> getSpawnAsync() {
        return getSpawnAsync(0);
    }

    @NotNull
    @Override
    public CompletableFuture<Location> getSpawnAsync(int delay) {
        // Uses the oldest claimed chunk, not the set spawn.
        final LandChunkRef chunk = getExtremeChunk(true);

        if (chunk != null) {
            return SpawnTeleport.teleport(chunk.getLocation(), false, delay);
        }

        // With no chunk refs the future completes with null immediately.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Border and fill colors both go through getWebColor with their own config section.
     */
    @Override
    public Integer getWebMapBorderColor() {
        return getWebColor("border");
    }

    @Override
    public Integer getWebMapFillColor() {
        return getWebColor("land");
    }

    /**
     * Recalculates the level of this land and applies it if it changed.
     */
    @Override
    public void updateLevel(boolean fire_event) {
        // With levels enabled: if the current level still matches, climb through next while each
        // matches; otherwise step down until a level matches or the lowest is reached. E.g. at
        // level 3 no longer matching, with level 2 not matching and level 1 matching, the result
        // is level 1.
        if (Levels.enabled) {
            LandLevel level = landLevel();

            if (this.level.matches(this)) {
                // check for higher level
                while (level.next != null && level.next.matches(this)) {
                    level = level.next;
                }
            } else {
                // check for level down
                level = level.previous; // get level before

                // At the lowest level there is nothing to drop to, so the method returns here and
                // the nation level update at the end is skipped.
                if (level == null) { // no level down
                    return;
                }

                // The loop can stop at the lowest level even when that level doesn't match.
                while (!level.matches(this) && level.previous != null) {
                    level = level.previous;
                }
            }

            // The change event gets true for a level up; applyLevel runs even when fire_event is
            // false.
            if (level.number != this.level.number) { // level changed
                if (fire_event) {
                    level.change(this, this.level.number < level.number);
                }

                this.applyLevel(level);
            }
        }

        // Queues the nation's level calculation on every run that reaches here, whether or not the
        // land's level changed.
        this.markNationLevelUpdate();
    }

    @Override
    public boolean isProtected() {
        return nation == null ? super.isProtected() : nation.isProtected();
    }

    public boolean hasClaimedWorlds() {
        return !this.worldContainers.isEmpty();
    }

    @Override
    public boolean hasArea(@NotNull String name) {
        return getAreaByName(ChatColor.stripColor(name)) != null;
    }

    @Override
    public boolean hasChunk(@NotNull World world, int x, int z) {
        WorldContainer container = this.getWorldContainer(world, false);
        return container != null && container.hasChunk(x, z);
    }

    @Override
    public boolean isSameLand(LandImpl land) {
        return land.getId() == this.id;
    }

    /**
     * True if the land itself or any world container has unsaved changes.
     */
    @Override
    public boolean hasChanges() {
        if (this.isSelfDirty()) {
            return true;
        }

        for (WorldContainer container : this.getWorldContainers()) {
            if (container.hasChanges()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only lands count: an entity belongs to this war side if it is this land or one of its allied
     * lands.
     */
    @Override
    public boolean hasWarEntity(@NotNull MemberHolder entity) {
        return entity instanceof LandImpl && this.getAlliedLands().contains(entity);
    }

    @Override
    public int hashCode() {
        return this.id;
    }

    public void addWorldContainer(WorldContainer container) {
        this.worldContainers.putIfAbsent(container.getWorldRef().getWorld().getUID(), container);
    }

    public void addSubArea(AreaRef area) {
        this.subAreas.put(TextUtil.toKey(area.getName()), area);
    }

    /**
     * True only when the player is banned in every area; a single area without the ban gives
     * false.
     */
    @Override
    public boolean isBanned(UUID playerUUID) {
        for (MapArea area : this.getAllAreas()) {
            if (!area.isBanned(playerUUID)) {
                return false;
            }
        }

        return true;
    }

    public boolean isLocked() {
        return this.locked;
    }

    /**
     * Ownership is read from the default area's role assignment for the UUID.
     */
    public boolean isOwner(UUID playerUUID) {
        return defaultArea.getRoleOf(playerUUID).isOwner();
    }

    public boolean isOwnerOrAdmin(LandPlayerOnline player) {
        return this.isOwner(player.getUID()) || player.hasPermission("lands.admin.land_edit");
    }

    @Override
    public boolean isTrusted(LandPlayer player) {
        return isTrusted(player.getUID());
    }

    public boolean isTrustedOrAdmin(LandPlayerOnline player) {
        return isTrusted(player.getUID()) || player.hasPermission("lands.admin.land_edit");
    }

    /**
     * Trusted means having an entry in members, regardless of area roles.
     */
    @Override
    public boolean isTrusted(@NotNull UUID uuid) {
        return this.members.containsKey(uuid);
    }

    @Override
    public boolean isWarField() {
        return this.warFieldEnabled;
    }

    public void markNationLevelUpdate() {
        if (nation == null) {
            return;
        }

        nation.markLevelUpdate();
    }

    /**
     * Recalculation runs through LevelUpdater; any Throwable is caught and logged so one failing
     * calculation doesn't propagate into the updater.
     */
    @Override
    public void markLevelUpdate() {
        LevelUpdater.submit(() -> {
            try {
                this.updateLevel(true);
            } catch (Throwable e) {
                Lands2.log("Failed to calculate level. Please check any 3rd party plugins that integrate into Lands.", e);
            }
        });
    }

    /**
     * Writes uuid -> {chunks}, the same shape the first constructor reads back.
     */
    public JsonObject membersJson() {
        JsonObject member = new JsonObject();

        members.forEach((uuid, data) -> {
            JsonObject memberData = new JsonObject();
            memberData.addProperty("chunks", data.chunks);

            member.add(uuid.toString(), memberData);
        });

        return member;
    }

    @Override
    public int getOnlineCount() {
        return this.onlinePlayers.size();
    }

    @Override
    public void addEnemy(@NotNull LandBase holder, boolean informHolder, @Nullable Player player) {
        if (nation == null) {
            super.addEnemy(holder, informHolder, player);
        }
    }

    /**
     * Removing a missing key is a no-op; a found bar is destroyed after it has left the map.
     */
    public void removeBossBar(String key) {
        final LandBossBar bar = this.bossBars.remove(key);

        if (bar == null) {
            return;
        }

        bar.destroy();
    }

    @Override
    public void removeEnemy(@NotNull LandBase holder, boolean informHolder, @Nullable Player player) {
        if (nation == null) {
            super.removeEnemy(holder, informHolder, player);
        }
    }

    public void updateBossBars(Player player) {
        bossBars.values().forEach(bar -> bar.updatePlayer(player));
    }

    @Override
    public void removeRole(UUID roleUUID) {
        this.getBaseArea().removeRole(roleUUID);
    }

    public void removeNationInvite(LandInvite invite) {
        nationInvites.remove(invite);
    }

    /**
     * After removal each bar gets updatePlayer for the player's Bukkit entity, so bars can react
     * to the player leaving.
     */
    public void removeOnlinePlayer(LandPlayerOnline landPlayer) {
        onlinePlayers.remove(landPlayer);

        // remove boss bars
        bossBars.values().forEach(bar -> bar.updatePlayer(landPlayer.getPlayer()));
    }

    /**
     * Succeeds only if an area is stored under the key of the area's current name; a sub-area
     * renamed after being added is looked up under its new name.
     */
    public boolean removeSubArea(AreaRef area) {
        return this.subAreas.remove(TextUtil.toKey(area.getName())) != null;
    }

    /**
     * A null flag resets all flags of every area; otherwise only that flag is reset.
     */
    public void resetFlag(@Nullable Flag<?> flag) {
        if (flag == null) {
            this.getAllAreas().forEach(MapArea::resetFlags);
            return;
        }

        this.getAllAreas().forEach(area -> area.resetFlag(flag));
    }

    /**
     * Writes the land through the database, then clears its dirty state.
     */
    @Override
    public void save() {
        Lands.getPlugin().getDatabase().saveLand(this);
        resetDirty();
    }

    /**
     * Saves the land's own data only when it is dirty, then lets each container save its changes;
     * returns true if anything was written, and only then resets the dirty state.
     */
    @Override
    public boolean saveChanges() {
        boolean async = false;

        if (this.isSelfDirty()) {
            save();
            async = true;
        }

        for (WorldContainer container : this.getWorldContainers()) {
            if (container.saveChanges()) {
                async = true;
            }
        }

        if (async) {
            resetDirty();
        }

        return async;
    }

    public void sendChat(@NotNull UUID uuid, @NotNull String message) {
        this.sendMessage(uuid, message, LandChatEvent.MessageSource.MINECRAFT);
    }

    /**
     * The message is sanitized before the chat event sees it, so listeners get the cleaned text; a
     * cancelled event stops delivery. The format is picked by source, minecraft for in-game and
     * discord for any other source, and spies get chat.format.spy with the same replacements.
     */
    @Override
    public void sendMessage(@NotNull UUID sender, @NotNull String message, LandChatEvent.MessageSource source) {
        message = TextUtil.sanitize(message);
        final String name = Lands2.getInstance().getUtils().getName(sender);
        // A player holding a visitor-role assignment is shown with the default area's visitor role
        // name.
        final LandRoleAssignment assignment = getRoleOrVisitor(sender);
        final ArrayList<LandPlayerOnline> players = new ArrayList<>(this.getOnlineLandPlayers());
        final LandChatEvent event = new LandChatEvent(this, sender, players, message, source);
        if (UpdateChecker.callEvent2(event)) {
            return;
        }

        final ChatFormat format = Lands2.getInstance().getMessages().getChatFormat("chat.format." + (source == LandChatEvent.MessageSource.MINECRAFT ? "minecraft" : "discord"));
        assert format != null;
        final Collection<Player> playersInt = this.getOnlinePlayers();
        final String[] placeholders = new String[]{"{player}", "{land}", "{role}", "{message}"};
        final String[] replacement = new String[]{name, this.getColorName(), assignment.getColorName(), message};
        format.send(playersInt, placeholders, replacement);
        this.sendMessage("chat.format.spy", placeholders, replacement, playersInt);
    }

    /**
     * An unchanged value succeeds silently. A negative value sets the balance to 0 and returns
     * false without an event or dirty mark. Otherwise the value is rounded, a balance-changed
     * event fires with the old and new amounts, the land is marked dirty and a level recalculation
     * is queued.
     */
    @Override
    public boolean setBalance(double balance) {
        if (balance == this.balance) {
            return true;
        }

        if (balance < 0) { // invalid
            this.balance = 0;
            return false;
        }

        double old = this.balance;
        this.balance = MoneyFormat.round(balance);
        final LandBankBalanceChangedEvent event = new LandBankBalanceChangedEvent(this, old, this.balance);
        UpdateChecker.callEvent2(event);
        this.markDirty();

        markLevelUpdate();
        return true;
    }

    public void setFlag(@NotNull Flag<?> flag, boolean value) {
        this.getAllAreas().forEach(rel -> rel.updateFlag(flag, value));
    }

    /**
     * A cancelled LandConvertEvent aborts before anything changes. To ADMIN, the server id becomes
     * owner and every container's height bounds become -64 to 319. To another type a player is
     * required; it becomes owner, the server id is untrusted, and each container's bounds are set
     * again from their current values. The player's registry, if present, gets the land.
     */
    public boolean convertTo(LandType newType, @Nullable LandPlayerOnline player) {
        if (UpdateChecker.callEvent2(new LandConvertEvent(this, player, newType))) {
            return false;
        }

        landType = newType;

        if (landType == LandType.ADMIN) {
            setOwner(ServerPlayerIds.SERVER_UUID);
            getWorldContainers().forEach(container -> container.setBounds(-64, 319));
        } else {
            // landType has already been changed when this exception is thrown.
            if (player == null) {
                throw new IllegalArgumentException("landPlayer can't be null if the landtype = player");
            }

            this.setOwner(player.getUID());
            untrustPlayer(ServerPlayerIds.SERVER_UUID);
            getWorldContainers().forEach(container -> container.setBounds(container.bounds.minY, container.bounds.maxY));
        }

        if (player != null) {
            final LandRegistry registry = player.getRegistry();

            if (registry != null) {
                registry.addLand(this);
            }
        }

        return true;
    }

    /**
     * Validation comes first: an empty visible name, a name that is too long, and a name used by
     * another land throw. An unchanged colored name returns true and a cancelled rename event
     * returns false. The database looks lands up by name (exists() uses getLandByName), so the
     * land is removed under the old name and re-added under the new one.
     */
    @Override
    public boolean setName(@Nullable LandPlayer landPlayer, @NotNull String name) {
        name = TextUtil.colorize(formatName(name));
        String nameWithoutCode = name;
        String nameWithoutColor = ChatColor.stripColor(nameWithoutCode);

        if (nameWithoutColor.length() == 0) {
            throw new IllegalArgumentException("Can't set efficently empty name (includes only color codes).");
        }

        if (TextUtil.stripColors(nameWithoutCode).length() > LandLimits.NAME_MAX_LENGTH) {
            throw new IllegalUntrustException("The land name is too long: " + nameWithoutCode);
        }

        // Compared with color codes included, so a change of color alone still counts as a rename.
        if (name.equals(getColorName())) {
            return true; // unchanged
        }

        LandImpl existingLand = Lands.getPlugin().getDatabase().getLandByName(nameWithoutColor);

        if (existingLand != null && !existingLand.equals(this)) {
            throw new NameAlreadyTakenException("The name " + nameWithoutColor + " is already taken by a other land.");
        }

        final LandRenameEvent event = new LandRenameEvent(landPlayer, this, this.name, nameWithoutCode);

        if (UpdateChecker.callEvent2(event)) {
            return false;
        }

        Lands.getPlugin().getDatabase().removeLand(this);
        this.setNameInternal(nameWithoutColor, nameWithoutCode);
        Lands.getPlugin().getDatabase().addLand(this);
        this.markDirty();
        return true;
    }

    @Override
    public void setOwner(@NotNull UUID uuid) {
        this.changeOwner(uuid, Bukkit.getPlayer(uuid));
    }

    /**
     * Returns the remaining cooldown: the configured owner-cooldown minus TimeUtils.parseSeconds
     * of the change time, never below 0; e.g. a cooldown of 3600 and a result of 600 give 3000. An
     * owner that never changed, or a configured value below 1, gives 0.
     */
    public final long getOwnerCooldown() {
        if (ownerChangedAt == 0) {
            return 0;
        }

        long totalCooldown = ConfigHolder.getConfig().getDuration("land.owner-cooldown");

        if (totalCooldown < 1) {
            return 0;
        }

        return Math.max(0, totalCooldown - TimeUtils.parseSeconds(ownerChangedAt));
    }

    /**
     * The same owner is a no-op. Non-fixed areas and the default area get the new owner role, the
     * new owner is added as a member without a level update, and the previous owner is either
     * untrusted (the server id) or kept as a member. The timestamp set here drives
     * getOwnerCooldown.
     */
    public void changeOwner(@NotNull UUID uuid, @Nullable Player offender) {
        UUID previous = this.getOwnerUID();

        if (previous.equals(uuid)) {
            return;
        }

        this.getAreaRefs().forEach(area -> {
            if (area.isFixed()) {
                return;
            }

            area.setOwnerRole(uuid);
        });

        this.defaultArea.setOwnerRole(uuid);
        this.addMember(uuid, false, offender);

        if (previous.equals(ServerPlayerIds.SERVER_UUID)) {
            this.untrustPlayer(ServerIds.SERVER_UUID);
        } else {
            final LandMember member = this.getMember(previous);

            // A previous owner who is offline has its member chunks reset to 0; one who is online
            // is marked online instead.
            if (Bukkit.getPlayer(previous) != null) {
                member.setOnline();
            } else {
                member.chunks = 0;
            }
        }

        ownerChangedAt = System.currentTimeMillis();
        this.addInboxMessage(new LandInboxMessage(InboxCategory.MEMBERS, "member.owner", new String[]{"{0}"}, new String[]{Lands2.getInstance().getUtils().getName(uuid)}), true, offender);
    }

    // this is used to set the amount of chunks.
    // It's NOT ment to claim a chunk or increase
    // the amount.
    @Override
    public void setMemberChunks(UUID memberUUID, int amount) {
        for (MapArea area : getAllAreas()) {
            area.setMemberChunks(memberUUID, amount);
        }
    }

    /**
     * Joining a different war first leaves the current one; a null war is stored without leaving.
     */
    @Override
    public void setWar(NationWar war) {
        if (war != null && !war.equals(this.war)) {
            this.leaveWar();
        }

        this.war = war;
    }

    public String getSpawnWorldName() {
        return spawn != null ? spawn.getWorldRef().toString() : null;
    }

    /**
     * Keys are short codes: lt type id, iw creator, area default area, td members, n stripped
     * name, ct creation time, b balance, tm title, spaw spawn, limi limits and category id; title,
     * spawn and category are written only when present.
     */
    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("lt", landType.id);
        json.addProperty("iw", getCreatorUuid().toString());
        json.add("area", defaultArea.toJson());
        json.add("td", membersJson());
        json.addProperty("n", TextUtil.stripColors(name));
        json.addProperty("ct", createdAt);
        json.addProperty("b", balance);

        final String title = getStrippedTitle();

        if (title != null) {
            json.addProperty("tm", title);
        }

        if (spawn != null) {
            json.addProperty("spaw", spawn.toString());
        }

        JsonObject limits = new JsonObject();

        for (Map.Entry<String, Integer> entry : this.limits.entrySet()) {
            limits.addProperty(entry.getKey(), entry.getValue());
        }

        json.add("limi", limits);

        if (category != null) {
            json.addProperty("category", category.getId());
        }

        return json;
    }

    @Override
    public String toString() {
        return "Land{id=" + this.getId() + ",name=" + getName() + "}";
    }

    @Override
    public boolean trustPlayer(@NotNull UUID uuid) {
        return this.trust(uuid, null);
    }

    /**
     * Trusts the player in every area that neither bans them nor is fixed. addMember runs only
     * when no area reported a new trust; the return value is true when at least one area did.
     */
    public boolean trust(@NotNull UUID uuid, @Nullable Player offender) {
        boolean anyNew = false;

        for (MapArea rel : this.getAllAreas()) {
            if (rel.isBanned(uuid) || rel.isFixed()) {
                continue;
            }

            if (rel.trustPlayer(uuid)) {
                anyNew = true;
            }
        }

        if (!anyNew) {
            this.addMember(uuid, true, offender);
        }

        return anyNew;
    }

    @Override
    public void unbanPlayer(@NotNull UUID playerUUID) {
        for (MapArea rel : this.getAllAreas()) {
            rel.unbanPlayer(playerUUID);
        }
    }

    /**
     * Returns null when the chunk's world has no container in this land.
     */
    public LandChunkRef unclaimChunk(@Nullable LandPlayer landPlayer, DeleteReason reason, ChunkDeleteEvent.UnclaimType type, LandChunkRef chunk, boolean suppressEvent) {
        WorldContainer container = getWorldContainer(chunk.getWorld(), false);
        return container == null ? null : container.unclaimChunk(landPlayer, reason, type, chunk.x, chunk.z, true, suppressEvent);
    }

    /**
     * Removes while iterating the keys of a ConcurrentHashMap, which its weakly consistent
     * iterators allow.
     */
    public void clearBossBars() {
        this.bossBars.keySet().forEach(this::removeBossBar);
    }

    @Override
    public boolean untrustPlayer(@NotNull UUID uuid) {
        return this.untrust(uuid, false, null);
    }

    /**
     * Owners can't be untrusted. If any area throws OwnerUntrustException the player owns that
     * area, so land membership is kept even though other areas drop them; otherwise removeMember
     * runs, and the result is true if any area or the membership changed.
     */
    public boolean untrust(@NotNull UUID uuid, boolean ban, @Nullable Player player) {
        final LandRoleAssignment assignment = this.defaultArea.getRoleOf(uuid);

        if (assignment.isOwner()) {
            throw new IllegalUntrustException("Can't untrust the owner of a land.");
        }

        boolean anyUntrusted = false;
        boolean uninvited = true;

        for (MapArea rel : this.getAllAreas()) {
            try {
                if (rel.untrustPlayer(uuid)) {
                    anyUntrusted = true;
                }
            } catch (OwnerUntrustException e) {
                uninvited = false;
            }
        }

        if (uninvited) {
            anyUntrusted = anyUntrusted || this.removeMember(uuid, ban, player);
        }

        return anyUntrusted;
    }

    /**
     * Creates the bar on first use with the given filter; later calls ignore the filter and only
     * update the message, color and progress.
     */
    public void updateBossBar(String bar, String message, String[] placeholders, String[] replacements, @Nullable BarColor color, double progress, Predicate<PlayerFilter> filter) {
        LandBossBar box = bossBars.get(bar);

        if (box == null) {
            box = this.getOrCreateBossBar(bar, filter);
        }

        box.setMessage(message, placeholders, replacements, color);
        box.setProgress(progress);
    }

    /**
     * Online owner: the limit is read and stored at once. Offline owner: it is stored when the
     * offline lookup finishes, if offline lookups are enabled; otherwise the cached value stays
     * and a completed future is returned.
     */
    private CompletableFuture<Void> loadLimit(String key) {
        final PlaceholderService offline = Lands2.getInstance().getPlaceholderService();
        final Player player = Bukkit.getPlayer(this.getOwnerUID());

        if (player == null) {
            if (offline.isOfflineEnabled()) {
                return offline.getOfflineLimit(this.getOwnerUID(), key).thenAccept(limit -> this.setLimit(key, limit));
            }
        } else {
            this.setLimit(key, offline.getLimit(player, key));
        }

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Completes once both the members and the parts limits are loaded.
     */
    public CompletableFuture<Void> loadAllLimits() {
        return CompletableFuture.allOf(loadLimit("lands.members"), loadLimit("lands.parts"));
    }

    /**
     * Member limits are updated right away, while the land limits may still be loading when this
     * returns.
     */
    public CompletableFuture<Void> loadAll() {
        final CompletableFuture<Void> future = this.loadAllLimits();
        this.members.values().forEach(LandMember::updateLimit);
        return future;
    }

    public void setLimit(String limit, int value) {
        this.limits.put(limit, value);
    }

    public JsonObject limitsJson() {
        JsonObject object = new JsonObject();

        for (Map.Entry<String, Integer> entry : limits.entrySet()) {
            object.addProperty(entry.getKey(), entry.getValue());
        }

        return object;
    }

    /**
     * A new member is created and loaded; a join inbox message is added unless it is the server
     * id, and with save set a level update is queued. The online player, if found, gets the land
     * in both cases, even when the member already existed.
     */
    protected void addMember(UUID uuid, boolean save, @Nullable Player offender) {
        LandMember member = members.get(uuid);

        if (member == null) {
            new LandMember(uuid, this).load();

            if (!uuid.equals(ServerIds.SERVER_UUID)) {
                this.addInboxMessage(new LandInboxMessage(InboxCategory.MEMBERS, "member.join", new String[]{"{0}"}, new String[]{Lands2.getInstance().getUtils().getName(uuid)}), true, offender);

                if (save) {
                    this.markLevelUpdate();
                }
            }
        }

        LandPlayerOnline online = Lands.getPlugin().getDatabase().findLandPlayer(uuid);

        if (online != null) {
            online.addLand(this, true);
        }
    }

    @Override
    protected void refreshFlags() {
    }

    /**
     * The online player loses the land even when no member entry was removed. The inbox message
     * and level update happen only for a removed non-server member, and ban picks member.ban over
     * member.leave.
     */
    protected boolean removeMember(@NotNull UUID uuid, boolean ban, @Nullable Player player) {
        boolean removed = members.remove(uuid) != null;
        LandPlayerOnline online = Lands.getPlugin().getDatabase().findLandPlayer(uuid);

        if (online != null) {
            online.removeLand(this);
        }

        if (removed && !uuid.equals(ServerPlayerIds.SERVER_UUID)) {
            if (!ban) {
                this.addInboxMessage(new LandInboxMessage(InboxCategory.MEMBERS, "member.leave", new String[]{"{0}"}, new String[]{Lands2.getInstance().getUtils().getName(uuid)}), true, player);
            } else {
                this.addInboxMessage(new LandInboxMessage(InboxCategory.MEMBERS, "member.ban", new String[]{"{0}"}, new String[]{Lands2.getInstance().getUtils().getName(uuid)}), true, player);
            }

            this.markLevelUpdate();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Online players with a pending update are not added to the new bar here.
     */
    private LandBossBar getOrCreateBossBar(String key, Predicate<PlayerFilter> filter) {
        final LandBossBar bar = LandBossBar.create(key, filter);

        bossBars.put(key, bar);

        this.getOnlineLandPlayers().forEach(player -> {
            if (player.pendingUpdate != null) {
                return;
            }

            bar.addPlayer(player);
        });

        return bar;
    }

    private LandRoleAssignment getRoleOrVisitor(UUID uuid) {
        final LandRoleAssignment assignment = this.defaultArea.getRoleOf(uuid);
        return assignment.isVisitorRole() ? this.defaultArea.getVisitorRole() : assignment;
    }

    /**
     * Uses the nation's color when in a nation with from-name.nation on, else the land's
     * name-based color with from-name.land on, else the configured land or admin color. In the
     * nation case the nation's fill color is used for both border and fill.
     */
    private Integer getWebColor(String type) {
        Integer color = null;
        final WebConfig webConfig = Lands.getPlugin().getWebConfig();

        if (nation != null && webConfig.getBoolean("map.general." + type + ".color.from-name.nation")) {
            color = nation.getWebMapFillColor();
        } else if (webConfig.getBoolean("map.general." + type + ".color.from-name.land")) {
            color = super.getWebMapFillColor();
        }

        if (color == null) {
            if (this.landType != LandType.ADMIN) {
                color = webConfig.getColor("map.general." + type + ".color.land").asRGB();
            } else {
                color = webConfig.getColor("map.general." + type + ".color.admin").asRGB();
            }
        }

        return color;
    }

    /**
     * The remaining methods adapt the internal types to the public API by delegating to the
     * methods above.
     */
    @NotNull
    @Override
    public LevelBase getLevelBase() {
        return this.landLevel();
    }

    @NotNull
    @Override
    public Collection getTrustedPlayers() {
        return this.getMemberUuids();
    }

    @NotNull
    @Override
    public Level getLevel() {
        return this.landLevel();
    }

    @Nullable
    @Override
    public LandCategory getCategory() {
        return this.getLandCategory();
    }

    @NotNull
    @Override
    public TrustedPlayer getTrustedPlayer(@NotNull UUID player) {
        return this.getMember(player);
    }

    @Nullable
    @Override
    public Nation getNation() {
        return this.getNationRef();
    }

    @Nullable
    @Override
    public Area getArea(Location location) {
        return this.getAreaAt(location);
    }

    @NotNull
    @Override
    public Area getDefaultArea() {
        return this.getBaseArea();
    }

    @Nullable
    @Override
    public Container getContainer(@NotNull World world) {
        return this.getWorldContainer(world);
    }
}
