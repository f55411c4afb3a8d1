package me.selsarel.lands.area;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.util.internal.ConcurrentSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import me.selsarel.lands.Lands;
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
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.framework.utils.Checks;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.api.land.Container;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.LandArea;
import me.selsarel.lands.api.land.LandCategory;
import me.selsarel.lands.api.land.block.LandBlockType;
import me.selsarel.lands.api.land.block.removalreason.LandBlockRemovalReason;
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
import me.selsarel.lands.api.role.enums.EditPlayerResponse;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.api.role.system.SystemFlagStates;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.api.war.enums.WarStatus;
import me.selsarel.lands.utils.ChunkCosts;
import me.selsarel.lands.common.ItemFactory;
import me.selsarel.lands.common.SpawnUtil;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.config.WarConfig;
import me.selsarel.lands.config.WebConfig;
import me.selsarel.lands.config.levels.LevelsRegistry;
import me.selsarel.lands.config.levels.type.AbstractLevel;
import me.selsarel.lands.config.levels.type.HolderLevel;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.core.inbox.StoredInboxMessage;
import me.selsarel.lands.core.model.invite.AreaInvite;
import me.selsarel.lands.land.block.AbstractLandBlock;
import me.selsarel.lands.land.block.MainLandBlock;
import me.selsarel.lands.core.model.location.ClaimedChunk;
import me.selsarel.lands.core.location.CuboidRegion2;
import me.selsarel.lands.core.location.SavedLocation;
import me.selsarel.lands.core.model.member.MemberRecord;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.core.nation.NationLandInvite;
import me.selsarel.lands.core.model.player.LandQueuedAction;
import me.selsarel.lands.core.model.player.online.LandPlayerImpl;
import me.selsarel.lands.core.model.role.LandRole;
import me.selsarel.lands.core.model.visual.TerritoryVisualization;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.internal.account.AdminAccount;
import me.selsarel.lands.internal.display.Language;
import me.selsarel.lands.visualization.ViewVisualization;
import me.selsarel.lands.internal.economy.Money;
import me.selsarel.lands.internal.integration.menu.MenuOpener;
import me.selsarel.lands.internal.integration.permissions.PermissionsIntegration;
import me.selsarel.lands.internal.menu.config.lang.LanguageRegistry;
import me.selsarel.lands.internal.menu.config.slot.SlotConfig;
import me.selsarel.lands.internal.menu.config.slot.item.TitledConfig;
import me.selsarel.lands.internal.menu.config.view.ViewConfig;
import me.selsarel.lands.internal.menu.holder.MenuHolder;
import me.selsarel.lands.internal.menu.view.base.MenuView;
import me.selsarel.lands.internal.scheduler.AsyncExecutor;
import me.selsarel.lands.internal.util.Events;
import me.selsarel.lands.internal.util.Items;
import me.selsarel.lands.internal.util.Limits;
import me.selsarel.lands.internal.util.OfflinePlayers;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.internal.viewer.Viewer;
import me.selsarel.lands.items.CustomItems;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClaimedLand extends AbstractMemberHolder implements Land, LandDataHolder {

    private final UUID uniqueId;
    private final Collection<NationLandInvite> invites = new ArrayList<>();
    /**
     * Keyed by world UID, with one container per world.
     */
    private final HashMap<UUID, LandContainer> chunkContainers = new HashMap<>();
    /**
     * Keyed by ConfigUtil.toKey of the area name; holds areas not placed in a container.
     */
    private final Map<String, LandAreaImpl> subAreas = new HashMap<>();
    private final ConcurrentSet<LandPlayerImpl> onlinePlayers = new ConcurrentSet<>();
    /**
     * Permission tag mapped to the last known limit, saved under "limi".
     */
    private final Map<String, Integer> claimLimits = new HashMap<>();
    private final Inventory storage;
    private final boolean warEnabled = WarConfig.getInstance().isEnabled();
    private final Map<String, ViewVisualization> bossBars = new ConcurrentHashMap<>();
    public boolean locked = false;
    public ConcurrentHashMap<UUID, LandTrustedPlayer> members;
    public NationImpl nation;
    public long cooldown = 0;
    public SavedLocation spawn;
    public LandType landType;
    protected DefaultLandArea defaultArea;
    private int id;
    /**
     * 0 means the owner never changed.
     */
    private long ownerChangedAt;
    @Nullable
    private LandCategoryData category;
    private double balance;
    @Nullable
    private String title;

    public void setId(int id) {
        LandsLogger.log("Setting land id: " + this.toString() + " to " + id + ".");
        this.id = id;
    }

    /**
     * defaultArea is created and loaded before anything else, because later calls such as
     * getOwnerUID and getRole delegate to it.
     */
    public ClaimedLand(int id, UUID uniqueId, LandType landType, String name, JsonObject members, @Nullable SavedLocation spawn, long creationTime, double balance, @Nullable String title, @Nullable JsonArray invites, @Nullable JsonObject claim_limits, @Nullable JsonObject holder_data, long default_area_roles_cached, @Nullable LandCategoryData category, @Nullable JsonObject areas, @Nullable JsonObject level, @Nullable ItemStack icon, @NotNull List<ItemStack> storage, @NotNull AbstractLevel level_def) {
        super(holder_data, name, creationTime, default_area_roles_cached, invites, level_def, level, icon);

        this.id = id;
        this.defaultArea = new DefaultLandArea(this, 0, areas);
        this.defaultArea.load();

        this.uniqueId = uniqueId;
        this.landType = landType;
        this.category = category;
        this.spawn = spawn;

        if (claim_limits != null) {
            for (Map.Entry<String, JsonElement> limit : claim_limits.entrySet()) {
                // Every stored limit must be numeric, because getAsInt throws on any other value.
                this.claimLimits.put(limit.getKey(), limit.getValue().getAsInt());
            }
        }

        this.balance = balance;

        // An empty stored title is treated as no title.
        if (title != null && title.length() != 0) {
            this.title = ConfigUtil.colorize(title);
        }

        // do this last
        this.members = new ConcurrentHashMap<>();

        String name_menu;

        // If the land_storage menu entry is missing, the NullPointerException is caught and the
        // title falls back to "Storage".
        try {
            name_menu = ((TitledConfig) LanguageRegistry.getMenus().get("land_storage")).title;
        } catch (NullPointerException ex) {
            name_menu = "Storage";
        }

        this.storage = Bukkit.createInventory(null, getInventorySize(), name_menu);
        // Stored items are put back into the new inventory with addItem. Items that don't fit in
        // the 45 slots are left out.
        this.storage.addItem(storage.toArray(new ItemStack[0]));

        if (members != null) {
            for (Map.Entry<String, JsonElement> entry : members.entrySet()) {
                JsonElement element = entry.getValue();
                // Member keys must be valid UUID strings; UUID.fromString throws on any other key.
                // A member without "chunks" gets 0 support claims.
                UUID uuid = UUID.fromString(entry.getKey());
                JsonObject member_json = element.getAsJsonObject();

                LandTrustedPlayer member = new LandTrustedPlayer(uuid, this, member_json.has("chunks") ? member_json.get("chunks").getAsInt() : 0);
                member.register();
            }
        }
    }

    /**
     * Creates a brand-new land. Camps start at the camp start level and other types at the land
     * start level. The owner is set, and a war shield is added when war is enabled.
     */
    public ClaimedLand(LandType landType, int id, @NotNull UUID uuid, String name, @NotNull UUID ownerUID) {
        this(id, uuid, landType, name, null, null, System.currentTimeMillis(), 0, null, null, null, null, 0, null, null, null, null, new ArrayList<>(), //
                landType == LandType.CAMP ? LevelsRegistry.campStart : LevelsRegistry.landStart);

        addInboxMessage(new StoredInboxMessage(InboxCategory.ALL, "general.created", new String[] {"{0}"}, new String[] {name}, false), false, null);

        this.setOwner(ownerUID);
        if (WarConfig.getInstance().isEnabled()) {
            this.addWarshield(WarConfig.getInstance().getDuration("shield.activation.shield_creation"));
        }

        this.setSaveChange();
        // Setting the last save time to 0 makes compareToSave order this land before every land
        // that has already been saved.
        this.lastChangeSave = 0;
        this.markLevelUpdate();
    }

    public ClaimedLand(LandType landType, @NotNull UUID uuid, String name, @NotNull UUID ownerUID) {
        this(landType, Lands.getPlugin().getDatabase().nextLandId(0), uuid, name, ownerUID);
    }

    /**
     * While in a nation, alliances belong to the nation, so this does nothing.
     */
    @Override
    public void allyWith(AbstractMemberHolder land, @Nullable Player player) {
        if (this.nation == null) {
            super.allyWith(land, player);
        }
    }

    public final void removeBlocks(LandBlockType type, LandBlockRemovalReason reason) {
        for (LandContainer container : getContainers0()) {
            container.getLandBlocks().stream().filter(block -> block.getType() == type).forEach(block -> block.remove(null, reason, null, 0));
        }
    }

    public final Collection<AbstractLandBlock> getBlocks(LandBlockType type) {
        Collection<AbstractLandBlock> blocks = new ArrayList<>();

        for (LandContainer container : getContainers0()) {
            blocks.addAll(container.getBlocks(type));
        }

        return blocks;
    }

    @Nullable
    public final MainLandBlock getMainBlock() {
        for (LandContainer container : getContainers0()) {
            MainLandBlock block = container.getMainBlock();

            if (block != null) {
                return block;
            }
        }

        return null;
    }

    public final boolean hasMainBlock() {
        return this.getMainBlock() != null;
    }

    @NotNull
    public final String getPrefixedName() {
        if (this.nation == null) {
            return this.getColorName();
        } else {
            return this.nation.getRank(this) == NationImpl.Rank.CAPITAL ? NationImpl.Rank.CAPITAL.prefix + " " + this.getColorName() : this.getColorName();
        }
    }

    public long getOwnerChangedAt() {
        return ownerChangedAt;
    }

    /**
     * Does nothing if the id is already registered. An area with a region moves to the container
     * of the region's world. An area without a region goes into the name-keyed registry.
     */
    public void registerSubAreaLegacy(LandAreaImpl area, boolean silent) {
        if (this.getSubAreaById(area.getId()) != null) {
            return;
        }

        CuboidRegion2 region = area.getRegion();

        if (region != null) {
            LandContainer containerNew = null;
            LandContainer containerOld = area.getContainer();

            if (containerOld != null) {

                if (containerOld.getLandWorld().getWorld().equals(region.getWorld())) {
                    containerNew = containerOld;
                } else {
                    containerOld.removeArea(area);
                }
            }

            if (containerNew == null) {
                containerNew = this.getChunkContainer(region.getWorld(), true);
            }

            containerNew.addArea(area, silent);
        } else {
            this.registerSubArea(area);
        }
    }

    /**
     * Modifies the balance of the land. Returns false if the balance would
     * drop below zero or couldn't be set.
     */

    @Override
    public boolean modifyBalance(double amount) {
        // Checks negative changes before calling setBalance, because setBalance would zero the
        // balance on a negative result. For example, a balance of 10 with an amount of -15 returns
        // false and the balance stays 10. An amount of +15 always goes through, with no
        // max-balance check.
        if (amount == 0) {
            return true;
        } else if (amount > 0) {
            return this.setBalance(this.balance + amount);
        } else {
            double newBalance = this.balance + amount;
            if (newBalance < 0) {
                return false;
            }

            return this.setBalance(newBalance);
        }
    }

    @Override
    public void removeAlly(AbstractMemberHolder land, @Nullable Player player) {
        if (this.nation == null) {
            super.removeAlly(land, player);
        }
    }

    @Override
    public void setSystemFlagStates(@NotNull LandPlayer lp, @NotNull SystemFlagStates stream) {
        // A land member can only get system flag states in areas where they are not trusted, and
        // this throws if no such area exists. A non-member gets the states in every area.
        UUID uuid = Checks.requireNonNull(lp, "player").getUID();

        if (this.isTrusted(uuid)) {
            boolean empty = true;

            for (AbstractArea value : this.getAreas()) {
                if (!value.isTrusted(uuid)) {
                    value.setSystemFlagStates(lp, stream);
                    empty = false;
                }
            }

            if (empty) {
                throw new IllegalStateException("Can't do that for a player that is trusted in all areas of this land");
            }
        } else {
            for (AbstractArea value : this.getAreas()) {
                value.setSystemFlagStates(lp, stream);
            }
        }
    }

    @Override
    public void removeSystemFlagStates(@NotNull UUID player) {
        for (AbstractArea value : this.getAreas()) {
            value.removeSystemFlagStates(player);
        }
    }

    @Override
    public void registerInvite(AreaInvite invite) {
        this.getBlocksManager().addInvite(invite, true);
    }

    public void addNationInvite(NationLandInvite invite) {
        if (invites.contains(invite)) {
            return;
        }

        invites.add(invite);
    }

    /**
     * A configured max below 1 means unlimited. Otherwise the cap is never lower than the upkeep:
     * a max of 1000 with upkeep 1500 gives 1500.
     */
    public final double getMaxBalance() {
        double max_balance = LandsConfig.getInstance().getDouble("land.bank.max-balance");
        return max_balance < 1 ? Double.MAX_VALUE : Math.max(max_balance, this.getUpkeepCosts());
    }

    /**
     * Each online player ends up with a registered LandTrustedPlayer, which is refreshed, and sees
     * the current boss bars.
     */
    public void addOnlinePlayer(LandPlayerImpl player) {
        this.onlinePlayers.add(player);
        LandTrustedPlayer trustedPlayer = this.members.get(player.getUID());
        if (trustedPlayer == null) {
            trustedPlayer = new LandTrustedPlayer(player.getUID(), this);
            trustedPlayer.register();
        }
        trustedPlayer.refresh();
        this.bossBars.values().forEach(bar -> bar.addOnlinePlayer(player));
    }

    public void showBossBars(LandPlayerImpl player) {
        this.bossBars.values().forEach(bar -> bar.addOnlinePlayer(player));
    }

    @Override
    public <M extends MenuHolder<M, S, V, T>, S extends SlotConfig<V, T>, V extends ViewConfig, T extends MenuView<V>> void addHolder(M holder) {
        // Camps don't open the usual menu; the level_camp menu opens instead.
        if (this.landType != LandType.CAMP) {
            super.addHolder(holder);
        } else {
            MenuOpener.open(holder, "level_camp", null, null, null, null, null, null);
        }
    }

    @Override
    public boolean banPlayer(@NotNull UUID uuid) {
        return this.banFromAreas(uuid, (Player) null);
    }

    public boolean banFromAreas(@NotNull UUID uuid, @Nullable Player host) {
        boolean msg = false;

        for (AbstractArea value : this.getAreas()) {
            if (value.banFromArea(uuid, host)) {
                msg = true;
            }
        }

        return msg;
    }

    /**
     * Existing members always pass, so re-adding one never fails on the limit. Otherwise there
     * must be room below getMaxMembers.
     */
    public boolean canAddMember(UUID uuid) {
        if (this.members.containsKey(uuid)) { // already exists
            return true;
        }

        return this.getMembersAmount() < this.getMaxMembers();
    }

    @Override
    public boolean canEditHolder(@NotNull LandPlayerImpl lp) {
        return this.canEditLand(lp);
    }

    @Override
    public EditPlayerResponse editPlayer(LandPlayerImpl executor, UUID player, boolean add) {
        return this.getBlocksManager().editPlayer(executor, player, add);
    }

    @Override
    public EditPlayerResponse editMember(LandPlayerImpl executor, MemberRecord member, boolean add) {
        return this.getBlocksManager().editMember(executor, member, add);
    }

    @Override
    public boolean hasRoleFlag(@NotNull LandPlayerImpl lp, @NotNull RoleFlag flag, boolean message) {
        return this.getBlocksManager().hasRoleFlag(lp, flag, message);
    }

    @Override
    public boolean hasFlag(UUID player, RoleFlag flag) {
        return this.getBlocksManager().hasFlag(player, flag);
    }

    @Override
    public SpawnUtil.SpawnResult getSpawnResult(LandPlayer landPlayer, boolean message) {
        Location spawn = this.getSpawn();

        // Checks run in order: spawn exists, SPAWN_TELEPORT flag, entry to the area at the spawn,
        // then war. The first failure decides the result. Messages are sent only when message is
        // true.
        if (spawn == null) {
            if (message) {
                ((LandPlayerImpl) landPlayer).sendMessage("spawn.not-exist", new String[] {"{land}"}, new String[] {this.getColorName()});
            }

            return SpawnUtil.SpawnResult.NO_SPAWN_SET;
        }

        if (!this.getBlocksManager().checkFlag((LandPlayerImpl) landPlayer, Flags.SPAWN_TELEPORT, null, message)) {
            return SpawnUtil.SpawnResult.NOT_ALLOWED;
        }

        AbstractArea area = this.getAreaAt(spawn);

        if (area != null && !area.canEnter(landPlayer, message)) {
            return SpawnUtil.SpawnResult.NOT_ALLOWED_ENTER;
        }

        WarState warState = this.getWarState();

        // During the fight phase, only members can still teleport to the spawn.
        if (warState != null && warState.getState() == WarStatus.FIGHT && !this.isTrusted(landPlayer)) {
            if (message) {
                ((LandPlayerImpl) landPlayer).sendMessage("spawn.war", new String[] {"{land}", "{time}"}, new String[] {this.getColorName(), warState.getTimeLeftFormatted(landPlayer)});
            }

            return SpawnUtil.SpawnResult.WAR;
        }

        return SpawnUtil.SpawnResult.SUCCESS;
    }

    public void untrustFromChunks(UUID uuid) {
        for (LandAreaImpl area : this.getSubAreaList()) {
            if (area.canBeRemoved(uuid)) {
                area.removeMember((LandPlayerImpl) null, false, true);
            }
        }
    }

    @Override
    public CompletableFuture<Boolean> claimChunk(@Nullable LandPlayer lp, @NotNull World world, int x, int z) {
        return this.getChunkContainer(world, true).claimChunkAsync(lp, x, z, false, true, false, true, true);
    }

    public void removeChunks(World world, Collection<? extends ChunkCoordinate> coords) {
        LandContainer container = this.getLandContainer(world);

        if (container != null) {
            // Unclaiming runs later on the scheduler, so coords is read then, not now.
            LandsLogger.getScheduler().runTask(() -> {
                coords.forEach(coord -> container.chunks.removeChunk(container, coord.x, coord.z, true));
            });
        }
    }

    public CompletableFuture<Boolean> claimChunks(@Nullable LandPlayer lp, World world, int x, int z, boolean force, boolean cost, boolean autoTransfer) {
        return this.getChunkContainer(world, true).claimChunkAsync(lp, x, z, force, cost, cost, false, autoTransfer);
    }

    @Override
    public int compareToSave(ChangeSaveable other) {
        // Ascending by last save time, so the land saved longest ago comes first.
        return Long.compare(this.getLastChangeSave(), other.getLastChangeSave());
    }

    /**
     * Deletes every container's chunks and waits for all of them. Only if every container reports
     * success are the areas, war, nation, database entries and online players' references removed
     * and the bank balance paid out. Returns true right away for a land that no longer exists, and
     * false if LandDeleteEvent is cancelled.
     */
    public CompletableFuture<Boolean> deleteLand(@Nullable LandPlayerImpl destroyer, @NotNull DeleteReason reason, boolean event, boolean refund) {
        if (!this.exists()) {
            return CompletableFuture.completedFuture(true);
        }

        if (event && Events.call(new LandDeleteEvent(this, reason, destroyer))) { // event canceled
            return CompletableFuture.completedFuture(false);
        }

        LandsLogger.log("Deleting land. Reason: " + reason.toString() + " Land: " + this.toString());

        @Nullable Player destroyer_player = destroyer != null ? destroyer.getPlayer() : null;

        if (destroyer != null) {
            // remove queued actions
            LandQueuedAction action = destroyer.getQueueAction();
            if (action != null) {
                action.stop(false);
            }
        }

        // Both chunk counts are taken before deleteChunks runs, because the refund needs them
        // after the chunks are gone. Camps never count border chunks, so they never get claim
        // blocks back.
        int nonBorderChunks = this.countNonBorderChunks();
        int border_max = 0;
        Collection<CompletableFuture<Boolean>> futures = new ArrayList<>();

        for (LandContainer container : this.getContainers0()) {
            if (this.landType != LandType.CAMP) {
                for (ClaimedChunk coord : container.getChunks()) {
                    if (coord.isBorder()) {
                        border_max++;
                    }
                }
            }

            futures.add(container.deleteChunks(destroyer, reason, ChunkDeleteEvent.UnclaimType.LAND_DELETION, event));
        }

        final int border_max2 = border_max;

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[] {})).thenApply(v -> {
            boolean done = true;

            // allOf has already completed here, so join() only reads each result. One false result
            // stops the cleanup.
            for (CompletableFuture<Boolean> future : futures) {
                if (!future.join()) {
                    done = false;
                    break;
                }
            }

            if (done) {
                this.defaultArea.handleDeletion(destroyer);
                this.leaveWar();

                NationImpl nation = this.getNationField();
                if (nation != null) {
                    // Deleting the capital deletes the whole nation. Any other land just leaves
                    // it.
                    if (nation.isCapital(this)) {
                        nation.delete(null);
                    } else {
                        nation.removeLand(this, destroyer_player);
                    }
                }

                Lands.getPlugin().getDatabase().removeLand(this);

                for (LandPlayerImpl online : new ArrayList<>(this.onlinePlayers)) {
                    online.removeLand(this);
                }

                super.delete();

                // The database entry is removed first, so exists() is false while super.delete()
                // runs. The id is released only after that.
                Lands.getPlugin().getDatabase().removeLandId(this.getId());

                double balance = this.getBalance();

                // Chunk costs are refunded only for LAND type lands with a known destroying
                // player, and they are added to the balance payout. If there is no destroyer, the
                // balance goes to the offline owner.
                if (refund && this.landType == LandType.LAND && destroyer_player != null) {
                    balance += ChunkCosts.calculate(destroyer_player, nonBorderChunks, 1, true);
                }

                if (balance != 0) {
                    Lands.getPlugin().getEconomy().give(destroyer_player != null ? destroyer_player : OfflinePlayers.get(this.getOwnerUID()), balance);
                }
            }

            if (destroyer_player != null && refund && border_max2 != 0) {
                // Bukkit inventories belong to the main thread, and this callback may run
                // elsewhere, so the claim blocks are handed over through the scheduler.
                LandsLogger.getScheduler().runTask(() -> {
                    Items.give(destroyer_player.getInventory(), ItemFactory.create(CustomItems.Type.CLAIM_BLOCK, destroyer_player.getUniqueId()), border_max2);
                });
            }

            return done;
        });
    }

    @Override
    public CompletableFuture<Boolean> delete(@Nullable LandPlayer lp) {
        return this.delete(lp, DeleteReason.PLUGIN);
    }

    @Override
    public CompletableFuture<Boolean> delete(@Nullable LandPlayer lp, @NotNull DeleteReason reason) {
        return this.deleteLand((LandPlayerImpl) lp, reason, true, true);
    }

    @Override
    @Deprecated
    public void delete(@Nullable Player destroyer) {
        this.delete(destroyer == null ? null : Lands.getPlugin().getDatabase().getPlayer(destroyer), DeleteReason.DEFAULT);
    }

    /**
     * Equality and hashCode both use only the land id.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Land)) return false;
        return this.getId() == ((ClaimedLand) o).getId();
    }

    @Override
    public boolean exists() {
        // A land exists only while the database can find it by name.
        return Lands.getPlugin().getDatabase().getLandByName(this.getCMDName()) != null;
    }

    /**
     * Role flags reach sub-areas only if the flag applies in sub-areas, and only roles accepted by
     * the flag's update predicate get it. Natural flags are set in every area.
     */
    public void updateFlags(Collection<Flag<?>> flags) {
        for (AbstractArea area : this.getAreas()) {
            boolean defaultArea = area.isDefault();

            for (Flag<?> flag : flags) {
                if (flag instanceof RoleFlag) {
                    RoleFlag roleFlag = (RoleFlag) flag;

                    if (!defaultArea && !flag.isApplyInSubareas()) {
                        continue;
                    }

                    for (LandRole role : area.getRoles()) {
                        if (!roleFlag.getUpdatePredicate().test(role)) continue;

                        role.addFlag(roleFlag);
                    }
                } else if (flag instanceof NaturalFlag) {
                    area.setNaturalFlag((NaturalFlag) flag);
                }
            }

            area.setSaveChange();
        }
    }

    /**
     * Returns a new list with the default area first, followed by the sub-areas of every
     * container, so callers may change it.
     */
    public Collection<AbstractArea> getAreas() {
        Collection<AbstractArea> all = new ArrayList<>();

        if (this.defaultArea != null) {
            all.add(this.defaultArea);
        }

        this.getContainers0().forEach(container -> all.addAll(container.getAreas()));

        return all;
    }

    @Override
    @NotNull
    public Collection<AbstractMemberHolder> getAllies() {
        if (this.nation == null) {
            return super.getAllies();
        } else {
            return nation.getAllies();
        }
    }

    /**
     * Spaces and colour codes are removed and the name is compared ignoring case. For example, "My
     * Area" finds "myarea". If no area matches, the name-keyed registry is used.
     */
    public AbstractArea getAreaByName(@NotNull String name) {
        String realName = ChatColor.stripColor(name.replace(" ", ""));

        for (AbstractArea area : getAreas()) {
            if (area.getName().equalsIgnoreCase(realName)) {
                return area;
            }
        }

        return subAreas.get(ConfigUtil.toKey(realName));
    }

    @Nullable
    public AbstractArea getAreaAt(@NotNull Location loc) {
        // Throws if the location has no world. A world without a container resolves to the default
        // area.
        LandContainer container = this.getLandContainer(Objects.requireNonNull(loc.getWorld(), "world can't be null"));

        if (container == null) {
            return this.defaultArea;
        }

        return container.getAreaAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    /**
     * Containers are searched first, then the name-keyed registry.
     */
    public LandAreaImpl getSubAreaById(int id) {
        for (LandContainer container : this.getContainers0()) {
            LandAreaImpl area = container.getAreaById(id);
            if (area != null) {
                return area;
            }
        }

        for (LandAreaImpl area : this.getRegisteredSubAreas()) {
            if (area.getId() == id) {
                return area;
            }
        }

        return null;
    }

    @Override
    public AbstractArea getDefaultAreaRaw() {
        return this.defaultArea;
    }

    public Collection<LandAreaImpl> getSubAreaList() {
        Collection<LandAreaImpl> areas = new ArrayList<>();
        (this.getContainers0()).forEach(c -> areas.addAll(c.getAreas()));
        return areas;
    }

    @NotNull
    public Optional<Collection<LandAreaImpl>> findAreas(World world, CuboidRegion2 area, boolean isOverlappingXZ) {
        LandContainer container = this.getChunkContainer(world, false);
        if (container == null) return Optional.empty();

        return container.getAreasIn(area, isOverlappingXZ);
    }

    public int getSubAreaCount() {
        int count = 0;

        for (LandContainer container : this.getContainers0()) {
            count += container.getAreas().size();
        }

        return count;
    }

    public Collection<AbstractArea> getAllAreas() {
        Collection<AbstractArea> list = this.getAreas();
        list.addAll(this.subAreas.values());
        return list;
    }

    /**
     * With mainLand, the array has one extra last slot for the land name: 3 areas give a length of
     * 4, with the land name at index 3. Without mainLand, the default area is removed from the
     * list.
     */
    public String[] getAreaNames(boolean all, boolean mainLand) {
        Collection<? extends AbstractArea> areas = all ? this.getAllAreas() : this.getSubAreaList();

        if (!mainLand) {
            areas.remove(this.getBlocksManager());
        }

        // one extra slot for the land name
        String[] result = new String[areas.size() + (mainLand ? 1 : 0)];

        int pos = -1;

        for (AbstractArea area : areas) {
            result[++pos] = area.getName();
        }

        if (mainLand) {
            result[++pos] = this.getName();
        }

        return result;
    }

    @Override
    public double getBalance() {
        return this.balance;
    }

    @Override
    @NotNull
    public String getBalanceDisplay() {
        return Money.format(this.balance);
    }

    public Set<UUID> getTrustedUUIDsSet() {
        Set<UUID> trusted = new HashSet<>();

        for (AbstractArea area : this.getAreas()) {
            trusted.addAll(area.getTrustedUUIDs());
        }

        return trusted;
    }

    public long getTotalUpkeep() {
        long total = 0;

        for (LandContainer container : this.getContainers0()) {
            total += container.getCost();
        }

        return total;
    }

    @Override
    public float getCachedRequirement(@NotNull String requirement) {
        // Results are cached by requirement name. A name that isn't a registered cached
        // requirement throws IllegalArgumentException.
        Float cached = this.requirementCache.get(requirement);
        if (cached != null) return cached;
        CachedRequirement cachedRequirement = LevelsRegistry.cachedRequirements.get(requirement);
        if (cachedRequirement == null) {
            throw new IllegalArgumentException("The requirement '" + requirement + "' isn't a CachedRequirement or doesn't exist at all.");
        }

        float result = cachedRequirement.retrieveValue(this);
        this.requirementCache.put(requirement, result);
        return result;
    }

    @Nullable
    public LandCategoryData getCategory0() {
        return this.category;
    }

    public void setCategory(@Nullable LandCategoryData category) {
        this.category = category;
        this.setSaveChange();
    }

    @Override
    public Collection<me.selsarel.lands.api.blockworks.ChunkCoordinate> getChunks(@NotNull World world) {
        LandContainer container = this.getLandContainer(world);
        return container == null ? null : (Collection<me.selsarel.lands.api.blockworks.ChunkCoordinate>) container.getChunkCoordinates();
    }

    @Override
    public int getChunksAmount() {
        return this.getSize();
    }

    @Nullable
    public LandContainer getLandContainer(@NotNull World world) {
        return this.getChunkContainer(world, false);
    }

    public LandContainer getChunkContainer(World world, boolean createIfNull) {
        return this.getOrCreateContainer(world, createIfNull, false);
    }

    /**
     * A container can only be removed once it has no areas left.
     */
    public void removeContainer(LandContainer container) {
        if (container.hasAreas()) {
            throw new IllegalStateException("The container still has data");
        }

        this.chunkContainers.remove(container.getWorld().getWorld().getUID());
    }

    /**
     * Returns null when the world has no world data, even if create is true. The new container is
     * not put into chunkContainers by this method.
     */
    public LandContainer getOrCreateContainer(World world, boolean create, boolean addDefault) {
        LandContainer container = this.chunkContainers.get(world.getUID());

        if (container == null && create) {
            ClaimedWorld worldData = Lands.getPlugin().getDatabase().getWorldData(world);

            if (worldData == null) {
                return null;
            }

            container = new LandContainer(this, worldData, addDefault);
        }

        return container;
    }

    public LandContainer getContainerAt(@NotNull World world, int x, int z) {
        LandContainer container = this.getChunkContainer(world, false);
        return container == null || !container.hasChunk(x, z) ? null : container;
    }

    @Override
    @NotNull
    public Collection<? extends Container> getContainers() {
        return this.chunkContainers.values();
    }

    public Collection<LandContainer> getContainers0() {
        return this.chunkContainers.values();
    }

    /**
     * Bukkit inventory sizes must be multiples of 9; 45 is five rows.
     */
    public final int getInventorySize() {
        return 45;
    }

    @NotNull
    public final Inventory getStorage() {
        return storage;
    }

    @NotNull
    public HashMap<Integer, ItemStack> addItems(@NotNull ItemStack... items) {
        return this.storage.addItem(items);
    }

    @NotNull
    public HashMap<Integer, ItemStack> removeItems(@NotNull ItemStack... items) {
        return this.storage.removeItem(items);
    }

    @NotNull
    public DefaultLandArea getBlocksManager() {
        return defaultArea;
    }

    @Override
    @NotNull
    public Collection<AbstractMemberHolder> getEnemies() {
        if (this.nation == null) {
            return super.getEnemies();
        } else {
            return nation.getEnemies();
        }
    }

    @Override
    public double getEstimatedTaxRevenue(@Nullable Object entity, boolean onlyEnterArea, boolean includeUpkeep) {
        // Returns 0 for the owner. Anything that isn't a UUID is passed on to the areas as null.
        if (entity instanceof UUID) {
            if (this.isOwnerOrTrustedUUID((UUID) entity)) return 0;
        } else {
            entity = null;
        }

        double total = 0;

        for (AbstractArea area : this.getAreas()) {
            total += area.getEstimatedTaxRevenue(entity, onlyEnterArea, includeUpkeep);
        }

        return total;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @NotNull
    public UUID getUniqueId() {
        return this.uniqueId;
    }

    @Override
    public AreaInvite getInvite(UUID player) {
        for (AbstractArea area : this.getAreas()) {
            AreaInvite invite = area.getInvite(player);

            if (invite != null) {
                return invite;
            }
        }

        return null;
    }

    @Override
    public Collection<AreaInvite> getInvites() {
        Collection<AreaInvite> invites = new ArrayList<>();

        for (AbstractArea area : this.getAreas()) {
            invites.addAll(area.getInvites());
        }

        return invites;
    }

    @Nullable
    public Collection<AreaInvite> getInvitesOf(UUID uuid) {
        Collection<AreaInvite> invites = null;

        for (AbstractArea area : this.getAreas()) {
            AreaInvite invite = area.getInvite(uuid);

            if (invite != null) {
                if (invites == null) {
                    invites = new ArrayList<>();
                }

                invites.add(invite);
            }
        }

        return invites;
    }

    @Override
    @NotNull
    public ClaimedLand getLandInstance() {
        return this;
    }

    @Override
    @NotNull
    public LandType getLandType() {
        return this.landType;
    }

    /**
     * true picks the chunk with the smallest Y and false the largest. The first chunk of the first
     * non-empty container is the starting point. Returns null if no chunks are claimed.
     */
    @Nullable
    public ClaimedChunk getLowestChunk(boolean lowest) {
        ClaimedChunk compare = null;

        for (LandContainer container : this.getContainers0()) {
            Iterator<ClaimedChunk> iterator = container.getChunks().iterator();

            if (!iterator.hasNext()) continue;

            if (compare == null) compare = iterator.next();

            while (iterator.hasNext()) {
                ClaimedChunk chunk = iterator.next();

                if (lowest) {
                    if (chunk.getY() < compare.getY()) {
                        compare = chunk;
                    }
                } else {
                    if (chunk.getY() > compare.getY()) {
                        compare = chunk;
                    }
                }
            }
        }

        return compare;
    }

    @NotNull
    public HolderLevel getLevelRaw() {
        return (HolderLevel) this.level;
    }

    /**
     * Admin lands are unlimited. While the owner is online, the permission value is read and
     * cached in claimLimits. While the owner is offline, the cached value is used, or 0 if none is
     * cached. An offline owner with no cache therefore allows no members.
     */
    public int getLimit(String permissionTag) {
        if (this.landType == LandType.ADMIN) {
            return Integer.MAX_VALUE;
        }

        Player player = Bukkit.getPlayer(this.getOwnerUID());

        if (player != null) {
            int limit = LandsLogger.getInstance().getPermissions().getLimit(player, permissionTag);
            this.claimLimits.put(permissionTag, limit);
            return limit;
        } else {
            return this.claimLimits.getOrDefault(permissionTag, 0);
        }
    }

    @Override
    public int getMaxChunks() {
        return this.getMaxChunks(true);
    }

    /**
     * Gets max chunks.
     *
     * @param extra - Include level and nation chunks.
     */

    @Override
    @Deprecated
    public int getMaxChunks(boolean extra) {
        return this.getChunkLimit(extra, true);
    }

    /**
     * The limit is the sum of every member's support claims plus, when extra is true, the level's
     * and the nation's chunk attributes. For example, members 10 + 5 with level chunks 20 gives
     * 35. Admin lands are unlimited. A negative total, including one that wrapped past
     * Integer.MAX_VALUE, is also treated as unlimited.
     */
    public int getChunkLimit(boolean extra, boolean includeMembers) {
        if (this.landType == LandType.ADMIN) { // admin lands have no chunk limit
            return Integer.MAX_VALUE;
        }

        int tmpMax = 0;

        for (LandTrustedPlayer member : this.members.values()) {
            // isOwnerOrTrustedUUID only checks for the owner role. So with includeMembers false,
            // only the owner's support claims are skipped.
            if (!includeMembers && this.isOwnerOrTrustedUUID(member.uuid)) {
                continue;
            }

            tmpMax += member.getSupportClaims();
        }

        if (extra) {
            ChunksAttribute levelChunks = (ChunksAttribute) this.level.getAttribute("chunks");
            if (levelChunks != null) {
                tmpMax += levelChunks.getValue();
            }

            NationImpl nation = this.getNationField();

            if (nation != null) {
                ChunksAttribute nationValue = (ChunksAttribute) nation.getLevelRaw().getAttribute("chunks");

                if (nationValue != null) {
                    tmpMax += nationValue.getValue();
                }
            }
        }

        return tmpMax < 0 ? Integer.MAX_VALUE : tmpMax;
    }

    @Override
    public int getMaxMembers() {
        return this.getLimit("lands.members");
    }

    @Override
    public int getMembersAmount() {
        return this.members.size();
    }

    @Nullable
    public NationImpl getNationField() {
        return this.nation;
    }

    /**
     * Joining is allowed only when the land has no nation or the same one; otherwise
     * LandAlreadyInNationException is thrown. The field is assigned last, so the leave branch can
     * still read the old nation.
     */
    public void setNation(NationImpl nation) {
        if (nation != null) {
            if (this.nation == null || this.nation.equals(nation)) {
                this.defaultArea.setNation(nation);

                for (AbstractArea area : this.getSubAreaList()) {
                    area.setNation(nation);
                }

                this.updateNationLevel();
                this.getOnlineLandPlayers().forEach(player -> player.setNation(nation, true));
            } else {
                throw new LandAlreadyInNationException();
            }
        } else if (this.nation != null) {
            // A player leaves the nation only if none of their other lands belongs to that same
            // nation.
            for (LandPlayerImpl player : this.getOnlineLandPlayers()) {
                boolean remove = true;

                for (ClaimedLand land : player.getNationLands()) {
                    if (land.getId() != this.id && this.nation.equals(land.nation)) {
                        remove = false;
                        break;
                    }
                }

                if (remove) {
                    player.removeNation(this.nation);
                }
            }

            for (AbstractArea area : this.getAreas()) {
                area.clearNation();
            }
        }

        this.nation = nation;
    }

    @NotNull
    public Collection<? extends NationInvite> getNationInvites() {
        return this.invites;
    }

    /**
     * The smallest unused area id, starting at 1. If ids 1 to 99999 are all taken, 100000 is
     * returned without checking it.
     */
    public int getFreeAreaId() {
        for (int i = 1; i < 100000; i++) {
            if (this.getSubAreaById(i) == null) {
                return i;
            }
        }

        return 100000;
    }

    /**
     * The smallest role id not used in any area: roles 1, 2 and 4 give 3. This is synchronized so
     * two concurrent callers don't get the same id.
     */
    public synchronized int getFreeRoleId() {
        Collection<AbstractArea> areas = this.getAllAreas();
        int id = 1;

        while (true) {
            boolean exists = false;

            for (AbstractArea area : areas) {
                for (LandRole role : area.getRoles()) {
                    if (role.getRoleId() == id) {
                        exists = true;
                        break;
                    }
                }

                if (exists) break;
            }

            if (exists) {
                id++;
                continue;
            }

            break;
        }

        return id;
    }

    @Override
    @NotNull
    public Collection<LandPlayerImpl> getOnlineLandPlayers() {
        return this.onlinePlayers;
    }

    @Override
    @NotNull
    public Collection<Player> getOnlinePlayers() {
        Collection<Player> players = new ArrayList<>();

        this.onlinePlayers.forEach(player -> {
            Player p = player.getPlayer();
            if (p != null) players.add(p);
        });

        return players;
    }

    @Override
    @NotNull
    public UUID getOwnerUID() {
        return this.defaultArea.getOwnerUID();
    }

    @Override
    public LandRole getRole(UUID player) {
        return this.defaultArea.getRole(player);
    }

    @Override
    public LandRole getRoleByName(String role) {
        return this.defaultArea.getRoleByName(role);
    }

    @Override
    public Collection<LandRole> getRoles() {
        return this.defaultArea.getRoles();
    }

    public Collection<LandAreaImpl> getRegisteredSubAreas() {
        return subAreas.values();
    }

    @Override
    @Deprecated
    public int getSize() {
        return this.countChunks(null, false);
    }

    /**
     * Filters by world only when per-world claim limits are configured and a world is given.
     * Chunks flagged to ignore the max are counted only if the caller asks and the config allows
     * it.
     */
    public int countChunks(@Nullable World world, boolean includeIgnoreMax) {
        LandsConfig config = LandsConfig.getInstance();
        boolean perWorld = config.getBoolean("land.claim-limits-per-world");
        includeIgnoreMax = includeIgnoreMax && config.getBoolean("land.claimblock.ignore-max");
        int total = 0;

        for (LandContainer container : this.getContainers0()) {
            if (perWorld && world != null) {
                if (!container.getLandWorld().getWorld().equals(world)) continue;
            }

            total += container.getChunkCount(includeIgnoreMax);
        }

        return total;
    }

    public int countNonBorderChunks() {
        int count = 0;

        for (LandContainer container : this.getContainers0()) {
            for (ClaimedChunk chunk : container.getChunks()) {
                if (!chunk.isBorder()) count++;
            }
        }

        return count;
    }

    public boolean hasSpawn() {
        return this.spawn != null;
    }

    @Override
    public Location getSpawn() {
        // Null when there is no spawn or its world is unavailable.
        return this.spawn != null && this.spawn.hasWorld() ? this.spawn.toLocation() : null;
    }

    public void setSpawn0(@Nullable Location spawn, boolean save) {
        if (spawn == null) {
            this.spawn = null;
        } else {
            this.spawn = new SavedLocation(spawn);
        }

        if (save) this.setSaveChange();
    }

    @Override
    public void setSpawn(@Nullable Location spawn) {
        this.setSpawn0(spawn, true);
    }

    @Nullable
    public Location getSpawnOrFallback() {
        Location spawn = this.getSpawn();

        if (spawn != null) {
            return spawn;
        }

        ClaimedChunk lowest = this.getLowestChunk(true);
        return lowest == null ? null : lowest.getLocation();
    }

    @Override
    public Collection<? extends LandArea> getSubAreas(@NotNull World world) {
        LandContainer container = this.getLandContainer(world);
        return container == null ? null : container.getSubAreas();
    }

    /**
     * Returns the title without colours, cut to Limits.TITLE_LENGTH. toJson stores this form.
     */
    public String getTitle() {
        if (this.title != null) {
            String cut = ConfigUtil.stripFormatting(this.title);

            if (cut.length() > Limits.TITLE_LENGTH) {
                cut = cut.substring(0, Limits.TITLE_LENGTH);
            }

            return cut;
        }

        return null;
    }

    @Override
    @NotNull
    public String getTitleMessage(@Nullable Player player) {
        // Without a player, the raw title is used with no placeholders applied, and %player% stays
        // as literal text. Without a title, the language default for the land type is used.
        return StringUtils.replaceEach(this.title != null ? player == null ? this.title : LandsLogger.getInstance().getPlaceholders().apply(player, this.title)
                : Language.of(player).format(player, "land.title." + this.landType.toString()), //
                new String[] {"%owner%", "%player%", "%nation%", "%level%"}, //
                new String[] {LandsLogger.getInstance().getNameCache().getName(this.getOwnerUID()), //
                        player != null ? player.getName() : "%player%", //
                        this.nation != null ? this.nation.getColorName() : Language.of(player).getString("value.none"), //
                        this.getLevelRaw().displayName //
                        }); //
    }

    @Override
    public void setTitleMessage(@Nullable String title) {
        // &k is removed, text without colours gets gray, and an over-long title throws before the
        // field changes.
        if (title != null) {
            // remove magic formatting
            String result = ConfigUtil.colorize(title.replace("&k", ""));

            // default to gray if no color is set
            if (ChatColor.getLastColors(result).isEmpty()) {
                result = ChatColor.GRAY + result;
            }

            if (ConfigUtil.stripFormatting(result).length() > Limits.TITLE_LENGTH) {
                throw new IllegalArgumentException("The title is too long. Max: " + Limits.TITLE_LENGTH);
            }

            this.title = result;
        } else {
            this.title = null;
        }

        this.setSaveChange();
    }

    public int countAllChunks() {
        int count = 0;

        for (LandContainer container : this.getContainers0()) {
            count += container.getChunkCount(false);
        }

        return count;
    }

    @NotNull
    public LandTrustedPlayer getTrustedPlayer0(@NotNull UUID uuid) {
        LandTrustedPlayer trusted = this.members.get(uuid);
        return trusted == null ? new LandTrustedPlayer(uuid, this) : trusted;
    }

    @Override
    @NotNull
    public Set<UUID> getTrustedUUIDs() {
        return this.members.keySet();
    }

    @Override
    @NotNull
    public HolderType getType() {
        return HolderType.LAND;
    }

    @Override
    public double getUpkeepCosts() {
        LandsConfig config = LandsConfig.getInstance();

        // Only LAND type lands pay upkeep. Without a nation, the cost is the per-chunk cost times
        // the chunk count, adjusted by the level: 0.5 per chunk with 40 chunks gives 20 before the
        // level adjustment. In a nation, the capital pays 0 and other lands pay the nation tax
        // times the chunk count.
        if (!config.isUpkeepAllowed(true)) return 0;

        if (this.landType == LandType.LAND) {
            double upkeep;
            NationImpl nation = this.getNationField();

            if (nation == null) {
                upkeep = config.getDouble("upkeep.per-chunk") * this.getSize();
                LevelAttribute levelUpkeep = this.level.getAttribute("upkeep");
                if (levelUpkeep != null) {
                    upkeep = ((UpkeepAttribute) levelUpkeep).modifyUpkeep(upkeep);
                }
            } else {
                upkeep = nation.getCapitalLand().equals(this) ? 0 : nation.getTax() * this.getSize();
            }

            return Money.round(upkeep);
        }

        return 0;
    }

    @Override
    @NotNull
    public Collection<ClaimedLand> getMemberHolders() {
        // Without a nation, the result is this land, its allied lands and every land of an allied
        // nation. In a nation, the nation decides.
        if (this.nation == null) {
            Set<ClaimedLand> lands = new HashSet<>();
            lands.add(this);

            for (AbstractMemberHolder calc : this.getAllies()) {
                if (calc.getType() == HolderType.LAND) {
                    lands.add((ClaimedLand) calc);
                } else {
                    lands.addAll(((NationImpl) calc).getLandSet());
                }
            }

            return lands;
        } else {
            return this.nation.getMemberHolders();
        }
    }

    @Override
    @Deprecated
    public String getWarName() {
        return this.getWarName(null);
    }

    @Override
    public String getWarName(@Nullable PlayerData player) {
        return LanguageRegistry.of(player).getString("war.name.land") + getColorName();
    }

    @Override
    @NotNull
    public CompletableFuture<Location> getSpawnAsync() {
        return this.getSpawnLocationAt(0);
    }

    @Override
    @NotNull
    public CompletableFuture<Location> getSpawnLocationAt(int minLandDistance) {
        ClaimedChunk chunk = this.getLowestChunk(false);
        return chunk != null ? SpawnUtil.findSafeLocation(chunk.getLocation(), false, minLandDistance) : CompletableFuture.completedFuture(null);
    }

    @Override
    public Integer getWebMapBorderColor() {
        return this.getWebColor("border");
    }

    @Override
    public Integer getWebMapFillColor() {
        return this.getWebColor("land");
    }

    /**
     * Levels form a chain linked by previousLevel and nextLevel. If the current level no longer
     * matches, this walks down until a level matches or the lowest level is reached. If it still
     * matches, this climbs while the next level matches. With downgrades disabled, a land that no
     * longer matches keeps its level and the method returns early, so the nation is not marked for
     * a level update.
     */
    @Override
    public void updateLevel(boolean canSend) {
        if (LevelsRegistry.enabled) {
            HolderLevel old = this.getLevelRaw();
            HolderLevel newLevel = old;

            if (!old.matches(this)) {
                if (Lands.getPlugin().getLevelsConfig().isDowngradeDisabled()) {
                    return;
                }

                newLevel = old.previousLevel;

                if (newLevel == null) { // there is no lower level so return
                    return;
                } else {
                    // loop through all lower levels until we find the best one for our current stats
                    while (!newLevel.matches(this) && newLevel.previousLevel != null) {
                        newLevel = newLevel.previousLevel;
                    }
                }
            } else {
                while (newLevel.nextLevel != null && newLevel.nextLevel.matches(this)) {
                    newLevel = newLevel.nextLevel;
                }
            }

            // The callChange flag is true for an upgrade: for example, moving from position 2 to 4
            // passes true, and moving from 4 to 2 passes false.
            if (newLevel.position != old.position) { // we found a new level to use
                if (canSend) {
                    newLevel.callChange(this, old.position < newLevel.position);
                }

                this.setLevel(newLevel);
            }
        }

        this.markLevelUpdateNation();
    }

    @Override
    public boolean hasWarProtection() {
        if (this.nation == null) {
            return super.hasWarProtection();
        } else {
            return this.nation.hasWarProtection();
        }
    }

    public boolean hasMemberContainers() {
        return !this.chunkContainers.isEmpty();
    }

    @Override
    public boolean hasArea(@NotNull String name) {
        return this.getAreaByName(ChatColor.stripColor(name)) != null;
    }

    @Override
    public boolean hasChunk(@NotNull World world, int x, int z) {
        LandContainer container = this.getChunkContainer(world, false);
        return container != null && container.hasChunk(x, z);
    }

    @Override
    public boolean isSameLand(ClaimedLand land) {
        return land.getId() == this.id;
    }

    @Override
    public boolean hasWarEntity(@NotNull MemberHolder entity) {
        return entity instanceof ClaimedLand && getMemberHolders().contains(entity);
    }

    @Override
    public int hashCode() {
        return this.id;
    }

    public void addContainer(LandContainer container) {
        // An existing container for the world is kept, not replaced.
        this.chunkContainers.putIfAbsent(container.getLandWorld().getWorld().getUID(), container);
    }

    public void registerSubArea(LandAreaImpl area) {
        subAreas.put(ConfigUtil.toKey(area.getName()), area);
    }

    @Override
    public boolean isBanned(UUID uuid) {
        // True only if every area bans the player.
        for (AbstractArea value : this.getAreas()) {
            if (!value.isBanned(uuid)) return false;
        }

        return true;
    }

    public boolean isLocked() {
        return this.locked;
    }

    /**
     * True only when the player's default-area role is the owner role.
     */
    public boolean isOwnerOrTrustedUUID(UUID uuid) {
        return this.defaultArea.getRole(uuid).isOwner();
    }

    public boolean canEditLand(LandPlayerImpl player) {
        return this.isOwnerOrTrustedUUID(player.getUID()) || player.hasPermission("lands.admin.land_edit");
    }

    @Override
    public boolean isTrusted(@NotNull LandPlayer lp) {
        return this.isTrusted(lp.getUID());
    }

    public boolean canTrustEdit(LandPlayerImpl player) {
        return this.isTrusted(player.getUID()) || player.hasPermission("lands.admin.land_edit");
    }

    @Override
    public boolean isTrusted(@NotNull UUID uuid) {
        return this.members.containsKey(uuid);
    }

    @Override
    public boolean isWarField() {
        return this.warEnabled;
    }

    public void markLevelUpdateNation() {
        if (this.nation == null) return;

        this.nation.markLevelUpdate();
    }

    @Override
    public void markLevelUpdate() {
        // Runs asynchronously; errors are logged, not rethrown.
        AsyncExecutor.execute(() -> {
            try {
                this.updateLevel(true);
            } catch (Throwable error) {
                LandsLogger.logError("Failed to calculate level. Please check any 3rd party plugins that integrate into Lands.", error);
            }
        });
    }

    public JsonObject toJsonMembers() {
        JsonObject json = new JsonObject();

        members.forEach((uuid, member) -> {
            JsonObject member_json = new JsonObject();
            // Stored under "chunks" to match the key the constructor reads.
            member_json.addProperty("chunks", member.supportClaims);

            json.add(uuid.toString(), member_json);
        });

        return json;
    }

    @Override
    public int getOnlineAmount() {
        return this.onlinePlayers.size();
    }

    @Override
    public void addMember(AbstractMemberHolder land, boolean withNation, @Nullable Player player) {
        // While in a nation, this does nothing.
        if (nation == null) {
            super.addMember(land, withNation, player);
        }
    }

    public void removeBossBar(String permission) {
        ViewVisualization bar = this.bossBars.remove(permission);
        if (bar == null) return;

        bar.stop();
    }

    @Override
    public void removeMember(AbstractMemberHolder land, boolean withNation, @Nullable Player player) {
        // While in a nation, this does nothing.
        if (nation == null) {
            super.removeMember(land, withNation, player);
        }
    }

    public void hideBossBars(Player player) {
        this.bossBars.values().forEach(v -> v.removePlayer(player));
    }

    @Override
    public void untrustMember(UUID uuid) {
        this.getBlocksManager().untrustMember(uuid);
    }

    public void removeNationInvite(NationLandInvite invite) {
        this.invites.remove(invite);
    }

    public void removeOnlinePlayer(LandPlayerImpl player) {
        this.onlinePlayers.remove(player);
        this.bossBars.values().forEach(v -> v.removePlayer(player.getPlayer()));
    }

    public boolean unregisterSubArea(LandAreaImpl area) {
        return this.subAreas.remove(ConfigUtil.toKey(area.getName())) != null;
    }

    public void updateFlag(@Nullable Flag<?> flag) {
        if (flag == null) {
            this.getAreas().forEach(AbstractArea::resetFlags);
        } else {
            this.getAreas().forEach(area -> area.updateFlag(flag));
        }
    }

    @Override
    public CompletableFuture<Void> save() {
        return Lands.getPlugin().getDatabase().saveLand(this).thenRun(this::setChangeSaveTime);
    }

    /**
     * Sends a chat message to all online players of the land.
     *
     * @param player  UUID of the player that sends the message.
     * @param message Message that has to be sent to all players of the land.
     */

    public void sendChat(@NotNull UUID player, @NotNull String message) {
        this.sendMessage(player, message, LandChatEvent.MessageSource.MINECRAFT);
    }

    @Override
    public void sendMessage(@NotNull UUID sender, @NotNull String message, LandChatEvent.MessageSource source) {
        message = ConfigUtil.sanitize(message);
        String name = LandsLogger.getInstance().getNameCache().getName(sender);
        LandRole role = this.getRoleOrVisitor(sender);

        // The event gets a copy of the online list, and cancelling it stops both delivery and the
        // spy inbox entry.
        if (Events.call(new LandChatEvent(this, sender, new ArrayList<>(this.getOnlineLandPlayers()), message, source))) {
            return;
        }

        Collection<Player> online = this.getOnlinePlayers();

        // send message to receivers
        String[] paths = {"{player}", "{land}", "{role}", "{message}"};
        String[] replacements = {name, this.getColorName(), role.getColorName(), message};

        AbstractLandsStorage database = Lands.getPlugin().getDatabase();

        online.forEach(p -> database.getPlayer(p).sendMessage("chat.format." + (source == LandChatEvent.MessageSource.MINECRAFT ? "minecraft" : "discord"), paths, replacements));

        // send spy message
        this.addInboxMessageLegacy("chat.format.spy", paths, replacements, online);
    }

    /**
     * A balance equal to the current one returns true without firing an event. A negative value
     * sets the balance to 0 and returns false. Any other value is rounded, fires
     * LandBankBalanceChangedEvent with the old and new amounts, and is queued for saving and a
     * level check. The max balance is not checked here.
     */
    @Override
    public boolean setBalance(double balance) {
        if (balance == this.balance) {
            return true;
        }

        if (balance < 0) {
            this.balance = 0;
            return false;
        }

        double oldBalance = this.balance;
        this.balance = Money.round(balance);

        Events.call(new LandBankBalanceChangedEvent(this, oldBalance, this.balance));

        this.setSaveChange();
        this.markLevelUpdate();
        return true;
    }

    public void setFlag(@NotNull Flag<?> flag, boolean value) {
        this.getAreas().forEach(area -> area.setFlag(flag, value));
    }

    /**
     * For ADMIN, the owner becomes the admin account and every container's Y range is widened to
     * -64..319. For any other type, a player is required as the new owner, the admin account is
     * untrusted, each container goes back to its chunks' own min and max Y, and areas outside a
     * nation get their defaults back. A cancelled LandConvertEvent leaves the land unchanged.
     */
    public boolean convertTo(LandType landType, @Nullable LandPlayerImpl player) {
        if (Events.call(new LandConvertEvent(this, player, landType))) {
            return false;
        }

        // The type is assigned before the player null check below.
        this.landType = landType;

        if (landType == LandType.ADMIN) {
            this.setOwner(AdminAccount.uuid);
            this.getContainers0().forEach(container -> {
                container.setYRange(-64, 319);
            });

            this.getAreas().forEach(AbstractArea::applyAdminDefaults);
        } else {
            if (player == null) {
                throw new IllegalArgumentException("landPlayer can't be null if the landtype = player");
            }

            this.setOwner(player.getUID());
            this.untrustPlayer(AdminAccount.uuid);
            this.getContainers0().forEach(container -> {
                container.setYRange(container.chunks.minY, container.chunks.maxY);
            });

            this.getAreas().forEach(area -> {
                if (area.getNation() == null) {
                    area.restoreDefaults();
                }
            });
        }

        // update visualization if active
        if (player != null) {
            TerritoryVisualization visualization = player.getVisualization();
            if (visualization != null) visualization.addTerritory(this);
        }

        this.setSaveChange();
        return true;
    }

    /**
     * Rejects names that are empty once colour codes are stripped, names longer than
     * Limits.NAME_LENGTH, and names held by another land. The colour-only case uses
     * IllegalArgumentException; the length case uses IllegalUntrustException. A name identical to
     * the current coloured name returns true without firing LandRenameEvent.
     */
    @Override
    public boolean setName(@Nullable LandPlayer player, @NotNull String newNameoRIG) {
        String newName = ConfigUtil.colorize(this.getNameLegacy(newNameoRIG));
        String newNameStripped = ChatColor.stripColor(newName);

        if (newNameStripped.length() == 0) {
            throw new IllegalArgumentException("Can't set efficently empty name (includes only color codes).");
        }

        if (ConfigUtil.stripFormatting(newName).length() > Limits.NAME_LENGTH) {
            throw new IllegalUntrustException("The land name is too long: " + newName);
        } else if (newName.equals(this.getColorName())) {
            return true;
        }

        // name is already taken
        ClaimedLand land = Lands.getPlugin().getDatabase().getLandByName(newNameStripped);

        if (land != null && !land.equals(this)) {
            throw new NameAlreadyTakenException("The name " + newNameStripped + " is already taken by a other land.");
        }

        // Call LandRenameEvent
        if (Events.call(new LandRenameEvent(player, this, this.coloredName, newName))) {
            return false;
        }

        // The database finds lands by name, so the land is removed under its old name before
        // renaming and added back under the new one. Reversing these steps would leave the old key
        // in place.
        Lands.getPlugin().getDatabase().removeLand(this);
        this.setNameLegacy(newNameStripped, newName, true);
        Lands.getPlugin().getDatabase().addLand(this);

        return true;
    }

    @Override
    public void setOwner(@NotNull UUID uuid) {
        this.setOwner(uuid, Bukkit.getPlayer(uuid));
    }

    /**
     * Returns 0 if the owner never changed or the cooldown is disabled.
     */
    public final long getOwnerChangeCooldownLeft() {
        if (this.ownerChangedAt == 0) {
            return 0;
        }

        long cooldown = LandsConfig.getInstance().getDuration("land.setowner.owner-change-cooldown");

        if (cooldown < 1) return 0;

        return Math.max(0, TimeFormatter.elapsedSince(this.ownerChangedAt) - cooldown);
    }

    /**
     * Does nothing if the owner is unchanged. Rented sub-areas keep their tenant as owner. The new
     * owner is added to the members. A former admin-account owner is untrusted. Any other former
     * owner stays a member, and if offline their support claims drop to 0.
     */
    public void setOwner(@NotNull UUID new_owner_uuid, @Nullable Player executer) {
        UUID old_owner_uuid = this.getOwnerUID();

        if (old_owner_uuid.equals(new_owner_uuid)) {
            return;
        }

        // rented sub areas keep their current owner
        this.getSubAreaList().forEach(area -> {
            if (area.isRented()) {
                return;
            }
            area.setOwner(new_owner_uuid, false);
        });

        this.getBlocksManager().setOwner(new_owner_uuid, false);

        this.addTrusted(new_owner_uuid, false, executer);

        if (old_owner_uuid.equals(AdminAccount.uuid)) {
            this.untrustPlayer(AbstractLandsStorage.adminUID);
        } else {
            LandTrustedPlayer member = this.getTrustedPlayer0(old_owner_uuid);

            if (Bukkit.getPlayer(old_owner_uuid) != null) {
                member.refresh();
            } else {
                member.supportClaims = 0;
            }
        }

        this.ownerChangedAt = System.currentTimeMillis();

        this.addInboxMessage(new StoredInboxMessage(InboxCategory.MEMBERS, "member.owner", new String[] {"{0}"}, new String[] {LandsLogger.getInstance().getNameCache().getName(new_owner_uuid)}, false), true, executer);
        // Member and part limits come from the owner's permissions, so they are read again for the
        // new owner.
        this.updateLimits();
    }

    @Override
    public void setRoleCount(UUID uuid, int amount) {
        for (AbstractArea area : this.getAreas()) {
            area.setRoleCount(uuid, amount);
        }
    }

    @Override
    public void setWarState(WarState warState) {
        // The current war is left only when a different, non-null state is set.
        if (warState != null && !warState.equals(this.warState)) {
            this.leaveWar();
        }

        this.warState = warState;
    }

    public String getSpawnString() {
        return this.spawn != null ? this.spawn.getWorldName().toString() : null;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();

        json.addProperty("lt", this.landType.id);
        json.addProperty("iw", this.getUniqueId().toString());
        json.add("area", defaultArea.toJson());

        json.add("td", toJsonMembers());
        json.addProperty("n", ConfigUtil.stripFormatting(this.coloredName));

        json.addProperty("ct", this.creationTime);
        json.addProperty("b", this.balance);

        String titleMessage = this.getTitle();
        if (titleMessage != null) json.addProperty("tm", titleMessage);

        if (this.spawn != null) json.addProperty("spaw", this.spawn.toString());

        JsonObject limits_json = new JsonObject();
        this.claimLimits.forEach(limits_json::addProperty);

        json.add("limi", limits_json);

        if (this.category != null) {
            json.addProperty("category", this.category.getKey());
        }

        return json;
    }

    @Override
    public String toString() {
        return "Land{" + "id=" + this.getId() + ",name=" + this.getName() + "}";
    }

    @Override
    public boolean trustPlayer(@NotNull UUID uuid) {
        return trustInternal(uuid, null);
    }

    /**
     * Banned and rented areas are skipped. The player is added to the land's member map here only
     * when no area reported a new trust.
     */
    public boolean trustInternal(@NotNull UUID uuid, @Nullable Player trustedBy) {
        boolean msg = false;

        for (AbstractArea area : this.getAreas()) {
            if (area.isBanned(uuid)) continue;

            if (!area.isRented() && area.trustPlayer(uuid)) {
                msg = true;
            }
        }

        if (!msg) {
            this.addTrusted(uuid, true, trustedBy);
        }

        return msg;
    }

    @Override
    public void unbanPlayer(@NotNull UUID uuid) {
        for (AbstractArea area : this.getAreas()) {
            area.unbanPlayer(uuid);
        }
    }

    public CompletableFuture<ClaimedChunk> unclaimChunk(@Nullable LandPlayer executor, DeleteReason reason, ChunkDeleteEvent.UnclaimType type, ClaimedChunk coord, boolean refund) {
        LandContainer container = this.getChunkContainer(coord.getWorld(), false);

        if (container == null) {
            return CompletableFuture.completedFuture(null);
        }

        return container.unclaimChunkAsync(executor, reason, type, coord.x, coord.z, true, refund);
    }

    public void removeBossBars() {
        this.bossBars.keySet().forEach(this::removeBossBar);
    }

    @Override
    public boolean untrustPlayer(@NotNull UUID uuid) {
        return untrustFromArea(uuid, false, null);
    }

    /**
     * The land owner can never be untrusted. An area that throws OwnerUntrustException keeps the
     * player in the land's member map.
     */
    public boolean untrustFromArea(@NotNull UUID uuid, boolean ban, @Nullable Player executer) {
        if (this.defaultArea.getRole(uuid).isOwner()) {
            throw new IllegalUntrustException("Can't untrust the owner of a land.");
        }

        boolean msg = false;
        boolean untrustLand = true;

        for (AbstractArea area : this.getAreas()) {
            try {
                if (area.untrustPlayer(uuid)) {
                    msg = true;
                }
            } catch (OwnerUntrustException ex) {
                untrustLand = false;
            }
        }

        // only untrust from the land if no area refused it
        if (untrustLand) msg = msg || removeTrusted(uuid, ban, executer);

        return msg;
    }

    /**
     * One bar per permission key. It is created the first time and updated on later calls.
     */
    public void addBossBar(String permission, String input, String[] paths, Function<Player, String[]> replacements, @Nullable BarColor bar_color, double progress, Predicate<Viewer> predicate) {
        ViewVisualization bossBar = this.bossBars.get(permission);

        if (bossBar == null) {
            bossBar = this.createBossBar(permission, predicate);
        }

        bossBar.setBossBar(input, paths, replacements, bar_color);
        bossBar.setProgress(progress);
    }

    /**
     * An online owner's limit is read directly. An offline owner's limit is fetched asynchronously
     * only if the permissions integration supports offline lookups; otherwise the stored value
     * stays as it is.
     */
    private CompletableFuture<Void> updateLimitAsync(String permissionTag) {
        PermissionsIntegration integration = LandsLogger.getInstance().getPermissions();
        Player player = Bukkit.getPlayer(this.getOwnerUID());

        if (player == null) {
            if (integration.supportsOffline()) {
                return integration.getLimitAsync(this.getOwnerUID(), permissionTag).thenAccept(v -> {
                    this.setLimit(permissionTag, v);
                });
            }
        } else {
            this.setLimit(permissionTag, integration.getLimit(player, permissionTag));
        }

        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Void> updateLimits() {
        return CompletableFuture.allOf(updateLimitAsync("lands.members"), updateLimitAsync("lands.parts"));
    }

    public CompletableFuture<Void> refreshLimits() {
        Collection<CompletableFuture> futures = new ArrayList<>();
        futures.add(this.updateLimits());
        this.members.values().forEach(member -> futures.add(member.refreshAsync()));
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }

    /**
     * Queues a save only when the value is new or has changed.
     */
    public void setLimit(String permissionTag, int value) {
        Integer old = this.claimLimits.put(permissionTag, value);
        if (old == null || value != old) {
            this.setSaveChange();
        }
    }

    public JsonObject getLimitsJson() {
        JsonObject json = new JsonObject();
        this.claimLimits.forEach(json::addProperty);

        return json;
    }

    /**
     * A new member is registered, announced in the inbox (except the admin account), and queued
     * for saving; a level update is queued only when isTrusted is true. The online player is told
     * whether the membership is new.
     */
    protected void addTrusted(UUID uuid, boolean isTrusted, @Nullable Player trustedBy) {
        LandTrustedPlayer trusted = this.members.get(uuid);

        if (trusted == null) {
            new LandTrustedPlayer(uuid, this).register();

            if (!uuid.equals(AbstractLandsStorage.adminUID)) {
                this.addInboxMessage(new StoredInboxMessage(InboxCategory.MEMBERS, "member.join", new String[] {"{0}"}, new String[] {LandsLogger.getInstance().getNameCache().getName(uuid)}, false), true, trustedBy);

                if (isTrusted) {
                    this.markLevelUpdate();
                }
            }
            this.setSaveChange();
        }

        LandPlayerImpl player = Lands.getPlugin().getDatabase().getOnlinePlayer(uuid);
        if (player != null) {
            player.addMemberLand(this, true, trusted == null);
        }
    }

    @Override
    protected void rebuildMenu() {
    }

    /**
     * The online player's reference to this land is removed even if they weren't a member. The
     * inbox message, level update and save only happen when an entry was actually removed and it
     * isn't the admin account.
     */
    protected boolean removeTrusted(@NotNull UUID uuid, boolean ban, @Nullable Player executer) {
        boolean msg = this.members.remove(uuid) != null;

        LandPlayerImpl lp = Lands.getPlugin().getDatabase().getOnlinePlayer(uuid);

        if (lp != null) {
            lp.removeLand(this);
        }

        if (msg && !uuid.equals(AdminAccount.uuid)) {
            if (!ban) {
                this.addInboxMessage(new StoredInboxMessage(InboxCategory.MEMBERS, "member.leave", new String[] {"{0}"}, new String[] {LandsLogger.getInstance().getNameCache().getName(uuid)}, false), true, executer);
            } else {
                this.addInboxMessage(new StoredInboxMessage(InboxCategory.MEMBERS, "member.ban", new String[] {"{0}"}, new String[] {LandsLogger.getInstance().getNameCache().getName(uuid)}, false), true, executer);
            }

            this.markLevelUpdate();
            this.setSaveChange();
            return true;
        }

        return false;
    }

    private ViewVisualization createBossBar(String permission, Predicate<Viewer> predicate) {
        ViewVisualization bar = ViewVisualization.create(permission, predicate);
        this.bossBars.put(permission, bar);

        // Players inside a rented area don't get the land's boss bars.
        this.getOnlineLandPlayers().forEach(player -> {
            if (player.rentedArea != null) return;
            bar.addOnlinePlayer(player);
        });

        return bar;
    }

    private LandRole getRoleOrVisitor(UUID player) {
        LandRole role = this.defaultArea.getRole(player);
        return role.getType() == RoleType.VISITOR ? this.defaultArea.getVisitorRole() : role;
    }

    /**
     * Uses the nation's colour or the land's name colour if configured; otherwise the configured
     * admin or land colour.
     */
    private Integer getWebColor(String type) {
        Integer color = null;
        WebConfig web = Lands.getPlugin().getWebConfig();

        if (this.nation != null && web.getBoolean("map.general." + type + ".color.from-name.nation")) {
            color = this.nation.getWebMapFillColor();
        } else if (web.getBoolean("map.general." + type + ".color.from-name.land")) {
            color = super.getWebMapFillColor();
        }

        return color == null ? this.landType != LandType.ADMIN ? web.getColor("map.general." + type + ".color.land").asRGB() : web.getColor("map.general." + type + ".color.admin").asRGB() : color;
    }

    @Override
    @NotNull
    public AbstractLevel getLevelPending() {
        return getLevelRaw();
    }

    @Override
    @NotNull
    public Collection getTrustedPlayers() {
        return this.getTrustedUUIDs();
    }

    @Override
    @NotNull
    public Level getLevel() {
        return getLevelRaw();
    }

    @Override
    @Nullable
    public LandCategory getCategory() {
        return getCategory0();
    }

    @Override
    @NotNull
    public TrustedPlayer getTrustedPlayer(@NotNull UUID uuid) {
        return getTrustedPlayer0(uuid);
    }

    @Override
    @Nullable
    public Nation getNation() {
        return getNationField();
    }

    @Override
    @Nullable
    public Area getArea(@NotNull Location loc) {
        return getAreaAt(loc);
    }

    @Override
    public Area getArea(@NotNull String name) {
        return getAreaByName(name);
    }

    @Override
    @NotNull
    public Area getDefaultArea() {
        return getBlocksManager();
    }

    @Override
    @Nullable
    public Container getContainer(@NotNull World world) {
        return getLandContainer(world);
    }
}
