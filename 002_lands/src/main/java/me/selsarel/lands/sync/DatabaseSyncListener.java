/*
 * Receives synchronisation events sent between servers and applies each one to the lands, nations,
 * world containers, levels, relations, wars, time stamps and chat held on this server. The
 * constructor hands SyncListener connection settings read from the lands config and fixed
 * processor settings, and createHandlers names the three persisters. registerHandlers extends the
 * parent's handler collection with one anonymous SyncHandler per EventKey. Each handler names its
 * data class, leaves process empty and does its work in handle. In most handlers, handle finds the
 * local object by the key in the event, calls reportError and stops when nothing is held, and
 * otherwise changes that object.
 */
package me.selsarel.lands.sync;

import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.List;

import me.selsarel.lands.core.platform.ServerType;
import me.selsarel.lands.Lands;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.api.applicationframework.cache.NodeType;
import me.selsarel.lands.api.events.LandChatEvent;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.levels.LevelManager;
import me.selsarel.lands.levels.AbstractLevel;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.platform.messaging.ConnectionSettings;
import me.selsarel.lands.platform.messaging.SyncListener;
import me.selsarel.lands.framework.cache.distributed.handler.SyncHandler;
import me.selsarel.lands.framework.cache.distributed.persist.Persister;
import me.selsarel.lands.framework.persistence.serialize.row.result.ResultRow;
import me.selsarel.lands.framework.persistence.serialize.row.result.source.LoadSource;
import me.selsarel.lands.framework.cache.distributed.settings.ProcessorSettings;
import me.selsarel.lands.impl.holder.StatsListener.Update;
import me.selsarel.lands.data.model.Loadable.Stage;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.ChunkAreaIndex;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.war.ActiveWar;
import me.selsarel.lands.war.declaration.UnilateralWarDeclaration;
import me.selsarel.lands.sync.event.EventKey;
import me.selsarel.lands.sync.event.land.LandBalanceData;
import me.selsarel.lands.sync.event.memberholder.ChatMessageEvent;
import me.selsarel.lands.sync.event.memberholder.LevelChangedEvent;
import me.selsarel.lands.sync.event.memberholder.RelationsChangedEvent;
import me.selsarel.lands.data.event.timed.TimeStampData;
import me.selsarel.lands.data.event.war.DeclarationSentEvent;
import me.selsarel.lands.data.event.war.WarData;
import me.selsarel.lands.sync.event.war.WarStatsData;

import org.jetbrains.annotations.NotNull;

/**
 * The listener's behaviour comes from the two overrides below, and each anonymous handler sits
 * beside the EventKey it serves.
 */
public class DatabaseSyncListener extends SyncListener {
    /**
     * Set once, when the listener is built, from the plugin's database at that moment, and kept
     * for the listener's lifetime. The land-created handler fetches the database again instead,
     * and the timestamp handler does not use it.
     */
    private final me.selsarel.lands.data.LandsDataManager database = Lands.getPlugin().getDatabase();

    public DatabaseSyncListener() {
        // Connection settings come from the LandsConfig instance. The processor settings get the
        // literal 100, not a value read from config.
        super(ConnectionSettings.fromConfig(LandsConfig.getInstance()), new ProcessorSettings(100));
    }

    @Override
    public Collection<Persister<?>> createHandlers() {
        // List.of gives a fixed-size, unmodifiable list, so nothing can be added to the land,
        // nation and player persisters returned here.
        return List.of(ClaimedLand.PERSISTER, NationImpl.PERSISTER, LandPlayerBase.PLAYER_SERIALIZER);
    }

    @Override
    public Collection<SyncHandler<?, ?>> registerHandlers() {
        // The parent's handlers are kept and these are added to that same collection in place, so
        // the collection super returns must accept addAll and add.
        Collection<SyncHandler<?, ?>> collection = super.registerHandlers();
        // Every process body below is empty, so what a received event changes is decided by its
        // handler's handle method alone.
        collection.addAll(List.of(
                new SyncHandler<me.selsarel.lands.sync.event.land.LandCreateData, ClaimedLand>(EventKey.LAND_CREATED) {
                    @Override
                    public me.selsarel.lands.sync.event.land.LandCreateData fromJson(@NotNull JsonObject obj, @NotNull JsonObject profile) {
                        return new me.selsarel.lands.sync.event.land.LandCreateData(obj, profile);
                    }

                    @Override
                    protected void process(@NotNull NodeType node, @NotNull ClaimedLand value) {

                    }

                    @Override
                    public Class<me.selsarel.lands.sync.event.land.LandCreateData> getDataClass() {
                        return me.selsarel.lands.sync.event.land.LandCreateData.class;
                    }

                    @Override
                    public void handle(@NotNull CharSequence id, @NotNull me.selsarel.lands.sync.event.land.LandCreateData data) {
                        // This local shadows the database field and reads the plugin's database
                        // again each time an event arrives.
                        var database = Lands.getPlugin().getDatabase();
                        // A created land is read from the database, while the other land handlers
                        // only look up lands already held here.
                        ClaimedLand land = database.getLand(data.land, -1);

                        // A land that getLand cannot return is reported, and neither loadLand nor
                        // the world link runs for it.
                        if (land == null) {
                            reportError("Land doesn't exist", data);
                            return;
                        }

                        // The land is registered here before the world link, so the link is made on
                        // a land that is already held.
                        database.loadLand(land, true, false, Stage.ALL);

                        // The world the land was created in. When it is not held here, the land
                        // stays unlinked and no error is reported.
                        var world = database.getWorldByKey(land.getWorldUlid());
                        if (world != null) {
                            database.updateLandWorldContainer(land, world);
                        }
                    }
                },
                new SyncHandler<me.selsarel.lands.data.event.land.LandDeleteData, ClaimedLand>(EventKey.LAND_DELETED) {
                    @Override
                    public me.selsarel.lands.data.event.land.LandDeleteData fromJson(@NotNull JsonObject obj, @NotNull JsonObject profile) {
                        return new me.selsarel.lands.data.event.land.LandDeleteData(obj, profile);
                    }

                    @Override
                    protected void process(@NotNull NodeType node, @NotNull ClaimedLand value) {

                    }

                    @Override
                    public Class<me.selsarel.lands.data.event.land.LandDeleteData> getDataClass() {
                        return me.selsarel.lands.data.event.land.LandDeleteData.class;
                    }

                    @Override
                    public void handle(@NotNull CharSequence id, @NotNull me.selsarel.lands.data.event.land.LandDeleteData data) {
                        // Deletion looks the key up among the lands already held, so a land this
                        // server never loaded is reported, not loaded first.
                        ClaimedLand land = database.getLandByKey(data.land);

                        if (land == null) {
                            reportError("Land doesn't exist", data);
                            return;
                        }

                        // A null player id gives null player data. NodeType.RECEIVER is passed
                        // here, as in the other delete, unclaim and revoke calls made from
                        // received events.
                        land.deleteLand(data.player == null ? null : database.getPlayerData(data.player), data.reason, false, false, NodeType.RECEIVER);
                    }
                },
                new SyncHandler<me.selsarel.lands.data.event.nation.NationData, NationImpl>(EventKey.NATION_CREATED) {
                    @Override
                    public me.selsarel.lands.data.event.nation.NationData fromJson(@NotNull JsonObject obj, @NotNull JsonObject profile) {
                        return new me.selsarel.lands.data.event.nation.NationData(obj, profile);
                    }

                    @Override
                    protected void process(@NotNull NodeType node, @NotNull NationImpl value) {

                    }

                    @Override
                    public Class<me.selsarel.lands.data.event.nation.NationData> getDataClass() {
                        return me.selsarel.lands.data.event.nation.NationData.class;
                    }

                    @Override
                    public void handle(@NotNull CharSequence id, @NotNull me.selsarel.lands.data.event.nation.NationData data) {
                        // Created nations follow the same steps as created lands: they are read
                        // from the database and then registered here. A nation that fails to load
                        // is reported and not registered.
                        NationImpl nation = database.getNation(data.nation, -1);

                        if (nation == null) {
                            reportError("Nation doesn't exist", data);
                            return;
                        }

                        // The nation is loaded with the same arguments that loadLand gets for a
                        // created land, including Stage.ALL.
                        database.loadNation(nation, true, false, Stage.ALL);
                    }
                },
                new SyncHandler<me.selsarel.lands.data.event.nation.NationPlayerData, NationImpl>(EventKey.NATION_DELETED) {
                    @Override
                    public me.selsarel.lands.data.event.nation.NationPlayerData fromJson(@NotNull JsonObject obj, @NotNull JsonObject profile) {
                        return new me.selsarel.lands.data.event.nation.NationPlayerData(obj, profile);
                    }

                    @Override
                    protected void process(@NotNull NodeType node, @NotNull NationImpl value) {

                    }

                    @Override
                    public Class<me.selsarel.lands.data.event.nation.NationPlayerData> getDataClass() {
                        return me.selsarel.lands.data.event.nation.NationPlayerData.class;
                    }

                    @Override
                    public void handle(@NotNull CharSequence id, @NotNull me.selsarel.lands.data.event.nation.NationPlayerData data) {
                        // Only a nation already held here can be deleted; an unknown key ends in
                        // the error report.
                        NationImpl nation = database.getNationByKey(data.nation);

                        if (nation == null) {
                            reportError("Nation doesn't exist", data);
                            return;
                        }

                        // The deleting player's data is fetched only when the event names a
                        // player, and deleteInternal is told that the call comes from a received
                        // event.
                        nation.deleteInternal(data.player == null ? null : database.getPlayerData(data.player), NodeType.RECEIVER);
                    }
                },
                new SyncHandler<me.selsarel.lands.data.event.land.chunk.WorldContainerData, LandContainer>(EventKey.LAND_CONTAINER_UPDATED) {
                    @Override
                    public me.selsarel.lands.data.event.land.chunk.WorldContainerData fromJson(@NotNull JsonObject obj, @NotNull JsonObject profile) {
                        return new me.selsarel.lands.data.event.land.chunk.WorldContainerData(obj, profile);
                    }

                    @Override
                    protected void process(@NotNull NodeType node, @NotNull LandContainer value) {

                    }

                    @Override
                    public Class<me.selsarel.lands.data.event.land.chunk.WorldContainerData> getDataClass() {
                        return me.selsarel.lands.data.event.land.chunk.WorldContainerData.class;
                    }

                    @Override
                    public void handle(@NotNull CharSequence id, @NotNull me.selsarel.lands.data.event.land.chunk.WorldContainerData data) {
                        // Container updates need the land to be held here; the world key then
                        // decides between the two paths below.
                        ClaimedLand land = database.getLandByKey(data.land);

                        if (land == null) {
                            reportError("Land doesn't exist", data);
                            return;
                        }

                        // An unknown world gets a fresh index built from the received container. A
                        // known world has its container parsed and swapped in for the old one.
                        LandWorldImpl world = database.getWorldByKey(data.worldUlid);

                        // we have to register a new world
                        if (world == null) {
                            try {
                                // The server and world name come from the event. The container
                                // JSON is wrapped as a ResultRow marked as coming from Redis, and
                                // the built index is added to the land.
                                land.addWorldContainer(ChunkAreaIndex.load(land, data.worldUlid, data.server, data.worldName, new ResultRow(data.getContainerJson(), LoadSource.REDIS)));
                            } catch (Exception e) {
                                // A failure on this path is only logged, not passed to
                                // reportError, and the handler returns whether the load worked or
                                // not.
                                LandsLogger.logError("[Redis] Failed to load the container of a world on another server", e);
                            }

                            return;
                        }

                        LandContainer container;

                        try {
                            // The same container JSON is read as a Redis-sourced row and bound to
                            // the world already held.
                            container = LandContainer.load(new ResultRow(data.getContainerJson(), LoadSource.REDIS), world);
                        } catch (Exception e) {
                            // A parse failure is reported and leaves the land's current container
                            // for that world untouched.
                            reportError("Failed to parse container from Redis", data);
                            return;
                        }

                        // A null result ends the handler with no report and no change to the land.
                        if (container == null) {
                            return;
                        }

                        // The old container is found through the world object of the parsed
                        // container, not through the event's world key, and the false flag is
                        // passed straight to removeWorldContainer.
                        LandContainer oldContainer = land.removeWorldContainer(container.getWorld().getWorld(), false);

                        // The new container is registered only after the old one is taken out, and
                        // the swap with replaceWorldContainer comes last, after the land's shown
                        // stats are updated.
                        land.registerWorldContainer(container);

                        land.setHeads(false, Update.ALL);

                        land.replaceWorldContainer(oldContainer, container);
                    }
                },
                new SyncHandler<me.selsarel.lands.data.event.land.chunk.ChunkUnclaimData, LandContainer>(EventKey.LAND_CONTAINER_DELETED) {
                    @Override
                    public me.selsarel.lands.data.event.land.chunk.ChunkUnclaimData fromJson(@NotNull JsonObject obj, @NotNull JsonObject profile) {
                        return new me.selsarel.lands.data.event.land.chunk.ChunkUnclaimData(obj, profile);
                    }

                    @Override
                    protected void process(@NotNull NodeType node, @NotNull LandContainer value) {

                    }

                    @Override
                    public Class<me.selsarel.lands.data.event.land.chunk.ChunkUnclaimData> getDataClass() {
                        return me.selsarel.lands.data.event.land.chunk.ChunkUnclaimData.class;
                    }

                    @Override
                    public void handle(@NotNull CharSequence id, @NotNull me.selsarel.lands.data.event.land.chunk.ChunkUnclaimData data) {
                        // Unclaims also need the land to be held here; an unknown land key is
                        // reported.
                        ClaimedLand land = database.getLandByKey(data.land);

                        if (land == null) {
                            reportError("Land doesn't exist", data);
                            return;
                        }

                        // An unknown world key means this server holds no such world. The land
                        // only drops its record of the world by key, and no container delete runs.
                        LandWorldImpl world = database.getWorldByKey(data.worldUlid);

                        // already removed
                        if (world == null) {
                            land.removeWorld(data.worldUlid);
                            return;
                        }

                        LandContainer container = land.getWorldContainer(data.worldUlid);

                        // A land with no container in a known world has nothing to unclaim, so the
                        // event is dropped without a report.
                        if (container == null) {
                            return;
                        }

                        // The reason and unclaim type are taken from the event unchanged, and the
                        // player data lookup follows the same null rule as in the land and nation
                        // deletes.
                        container.deleteContainer(data.player == null ? null : database.getPlayerData(data.player), data.reason, data.unclaimType, true, NodeType.RECEIVER, false);
                    }
                },
                new SyncHandler<LandBalanceData, ClaimedLand>(EventKey.LAND_BALANCE_CHANGED) {
                    @Override
                    public LandBalanceData fromJson(@NotNull JsonObject obj, @NotNull JsonObject profile) {
                        return new LandBalanceData(obj, profile);
                    }

                    @Override
                    protected void process(@NotNull NodeType node, @NotNull ClaimedLand value) {

                    }

                    @Override
                    public Class<LandBalanceData> getDataClass() {
                        return LandBalanceData.class;
                    }

                    @Override
                    public void handle(@NotNull CharSequence id, @NotNull LandBalanceData balanceData) {
                        // Balance events are applied only to lands already held; an unknown key is
                        // reported and no balance changes.
                        ClaimedLand land = database.getLandByKey(balanceData.land);

                        if (land == null) {
                            reportError("Land doesn't exist", balanceData);
                            return;
                        }

                        // The balance carried by the event is handed to updateBalance as it is,
                        // with no arithmetic done here.
                        land.updateBalance(balanceData.balance);
                    }
                },
                new SyncHandler<LevelChangedEvent, AbstractMemberHolder>(EventKey.MEMBERHOLDER_LEVEL_CHANGED) {
                    @Override
                    public LevelChangedEvent fromJson(@NotNull JsonObject obj, @NotNull JsonObject profile) {
                        return new LevelChangedEvent(obj, profile);
                    }

                    @Override
                    protected void process(@NotNull NodeType node, @NotNull AbstractMemberHolder value) {

                    }

                    @Override
                    public Class<LevelChangedEvent> getDataClass() {
                        return LevelChangedEvent.class;
                    }

                    @Override
                    public void handle(@NotNull CharSequence id, @NotNull LevelChangedEvent data) {
                        // The key may name either a land or a nation, so the lookup goes through
                        // getHolder, which returns the common holder type.
                        AbstractMemberHolder memberHolder = database.getHolder(data.memberHolderUlid);

                        if (memberHolder == null) {
                            reportError("Memberholder doesn't exist", data);
                            return;
                        }

                        AbstractLevel level;
                        LevelManager levelsConfig = Lands.getPlugin().getLevelsConfig();

                        // The same level number is looked up in the land table or the nation
                        // table, depending on the holder's type. For example, a nation holder with
                        // level 3 gets getNationLevel(3). Any other type throws
                        // IllegalStateException before setLevel, which leaves the holder's level
                        // unchanged.
                        switch (memberHolder.getType()) {
                            case LAND -> level = levelsConfig.getLandLevel(data.level);
                            case NATION -> level = levelsConfig.getNationLevel(data.level);
                            default ->
                                    throw new IllegalStateException("Unandled memberholder type: " + memberHolder.getType());
                        }

                        memberHolder.setLevel(level);
                    }
                },
                new SyncHandler<RelationsChangedEvent, AbstractMemberHolder>(EventKey.MEMBERHOLDER_RELATIONS_CHANGED) {
                    @Override
                    public RelationsChangedEvent fromJson(@NotNull JsonObject obj, @NotNull JsonObject profile) {
                        return null;
                    }

                    @Override
                    protected void process(@NotNull NodeType node, @NotNull AbstractMemberHolder value) {

                    }

                    @Override
                    public Class<RelationsChangedEvent> getDataClass() {
                        return RelationsChangedEvent.class;
                    }

                    @Override
                    public void handle(@NotNull CharSequence id, @NotNull RelationsChangedEvent data) {
                        // Relation changes use the same holder lookup and report as level changes.
                        AbstractMemberHolder memberHolder = database.getHolder(data.memberHolderUlid);

                        if (memberHolder == null) {
                            reportError("Memberholder doesn't exist", data);
                            return;
                        }

                        // The received event object itself is handed to applyRelations.
                        memberHolder.applyRelations(data);
                    }
                },
                new SyncHandler<DeclarationSentEvent, UnilateralWarDeclaration>(EventKey.WAR_DECLARATION_SENT) {
                    @Override
                    public DeclarationSentEvent fromJson(@NotNull JsonObject obj, @NotNull JsonObject profile) {
                        return new DeclarationSentEvent(obj, profile);
                    }

                    @Override
                    protected void process(@NotNull NodeType node, @NotNull UnilateralWarDeclaration value) {

                    }

                    @Override
                    public Class<DeclarationSentEvent> getDataClass() {
                        return DeclarationSentEvent.class;
                    }

                    @Override
                    public void handle(@NotNull CharSequence id, @NotNull DeclarationSentEvent data) {
                        // The declaration is found by the attacker and defender keys together and
                        // then registered on this server.
                        UnilateralWarDeclaration declaration = database.getWarDeclaration(data.attackerUlid,
                                data.defenderUlid);
                        if (declaration == null) {
                            reportError("War declaration doesn't exist",
                                    data);
                            return;
                        }

                        declaration.register();
                    }
                },
                new SyncHandler<DeclarationSentEvent, UnilateralWarDeclaration>(EventKey.WAR_DECLARATION_REVOKED) {
                    @Override
                    public DeclarationSentEvent fromJson(@NotNull JsonObject obj, @NotNull JsonObject profile) {
                        return new DeclarationSentEvent(obj, profile);
                    }

                    @Override
                    protected void process(@NotNull NodeType node, @NotNull UnilateralWarDeclaration value) {

                    }

                    @Override
                    public Class<DeclarationSentEvent> getDataClass() {
                        return DeclarationSentEvent.class;
                    }

                    @Override
                    public void handle(@NotNull CharSequence id, @NotNull DeclarationSentEvent data) {
                        // Both sides must be held here, even though only the attacker is used
                        // afterwards, so a missing defender still stops the revoke with a report.
                        AbstractMemberHolder attacker = database.getHolder(data.attackerUlid);
                        AbstractMemberHolder defender = database.getHolder(data.defenderUlid);
                        if (attacker == null || defender == null) {
                            reportError("Attacker or defender doesn't exist", data);
                            return;
                        }

                        // The declaration to revoke is taken from the attacker's current war
                        // state, not looked up by both keys as in the sent handler. Any other
                        // state, including null, fails the instanceof test and is reported.
                        WarState state = attacker.getWarState();
                        if (state instanceof UnilateralWarDeclaration declaration) {
                            declaration.removeFromDatabase(NodeType.RECEIVER);
                        } else {
                            reportError("Attacker doesn't have war declaration", data);
                        }
                    }
                },
                new SyncHandler<WarData, War>(EventKey.WAR_STARTED) {
                    @Override
                    public WarData fromJson(@NotNull JsonObject obj, @NotNull JsonObject profile) {
                        return new WarData(obj, profile);
                    }

                    @Override
                    protected void process(@NotNull NodeType node, @NotNull War value) {

                    }

                    @Override
                    public Class<WarData> getDataClass() {
                        return WarData.class;
                    }

                    @Override
                    public void handle(@NotNull CharSequence id, @NotNull WarData data) {
                        // The war is found by the attacker and defender keys together, as the
                        // declaration is when it is sent.
                        War war = database.findWar(data.attackerUlid, data.defenderUlid);
                        if (war == null) {
                            reportError("War doesn't exist",
                                    data);
                            return;
                        }

                        // The attacker, defender and tribute all come from the found war. The two
                        // sides are cast to AbstractMemberHolder, so a side of any other type
                        // throws ClassCastException.
                        UnilateralWarDeclaration.createWar(war, (AbstractMemberHolder) war.getAttacker(), (AbstractMemberHolder) war.getDefender(), war.getTribute());
                    }
                },
                new SyncHandler<WarData, War>(EventKey.WAR_ENDED) {
                    @Override
                    public WarData fromJson(@NotNull JsonObject obj, @NotNull JsonObject profile) {
                        return new WarData(obj, profile);
                    }

                    @Override
                    protected void process(@NotNull NodeType node, @NotNull War value) {

                    }

                    @Override
                    public Class<WarData> getDataClass() {
                        return WarData.class;
                    }

                    @Override
                    public void handle(@NotNull CharSequence id, @NotNull WarData data) {
                        // Ending a war looks it up by the defender key alone, unlike the start,
                        // which uses both keys. An unknown key is reported as a war not loaded.
                        War war = database.getWar(data.defenderUlid);
                        if (war == null) {
                            reportError("War not loaded",
                                    data);
                            return;
                        }

                        // clean up active war
                        ActiveWar.cleanUp(war);
                    }
                },
                new SyncHandler<WarStatsData, War>(EventKey.WAR_STATS_CHANGED) {
                    @Override
                    public WarStatsData fromJson(@NotNull JsonObject obj, @NotNull JsonObject profile) {
                        return new WarStatsData(obj, profile);
                    }

                    @Override
                    protected void process(@NotNull NodeType node, @NotNull War value) {

                    }

                    @Override
                    public Class<WarStatsData> getDataClass() {
                        return WarStatsData.class;
                    }

                    @Override
                    public void handle(@NotNull CharSequence id, @NotNull WarStatsData data) {
                        // Stats are matched by the defender key, as for ending. Both sides' stats
                        // reach updateStats in one call, so they are applied together.
                        War war = database.getWar(data.defenderUlid);
                        if (war == null) {
                            reportError("War not loaded",
                                    data);
                            return;
                        }

                        war.updateStats(data.attackerStats, data.defenderStats);
                    }
                },
                new SyncHandler<TimeStampData, Long>(EventKey.TIMESTAMP_UPDATED) {
                    @Override
                    public TimeStampData fromJson(@NotNull JsonObject obj, @NotNull JsonObject profile) {
                        return new TimeStampData(obj, profile);
                    }

                    @Override
                    protected void process(@NotNull NodeType node, @NotNull Long value) {

                    }

                    @Override
                    public Class<TimeStampData> getDataClass() {
                        return TimeStampData.class;
                    }

                    @Override
                    public void handle(@NotNull CharSequence id, @NotNull TimeStampData data) {
                        // TimeStampData carries the object to update, so no lookup or report is
                        // needed. An event without a time stamp is ignored.
                        if (data.hasTimeStamp()) {
                            data.timeStamp.setTime(data.time);
                        }
                    }
                }));

        // The chat handler is registered only when the logger reports a server type other than
        // MULTIPAPER. On MULTIPAPER, MEMBERHOLDER_CHAT events get no handler from this method.
        if (LandsLogger.getInstance().getServerType() != ServerType.MULTIPAPER) {
            collection.add(new SyncHandler<ChatMessageEvent, AbstractMemberHolder>(EventKey.MEMBERHOLDER_CHAT) {
                @Override
                public ChatMessageEvent fromJson(@NotNull JsonObject obj, @NotNull JsonObject profile) {
                    return new ChatMessageEvent(obj, profile);
                }

                @Override
                protected void process(@NotNull NodeType node, @NotNull AbstractMemberHolder value) {

                }

                @Override
                public Class<ChatMessageEvent> getDataClass() {
                    return ChatMessageEvent.class;
                }

                @Override
                public void handle(@NotNull CharSequence id, @NotNull ChatMessageEvent data) {
                    // Chat is delivered to a land or a nation through the common holder lookup; an
                    // unknown holder is reported and no message is sent.
                    AbstractMemberHolder memberHolder = database.getHolder(data.memberHolderUlid);

                    if (memberHolder == null) {
                        reportError("Memberholder doesn't exist", data);
                        return;
                    }

                    // The sender and text come from the event, and the message is marked as a
                    // Minecraft chat message.
                    memberHolder.sendMessage(data.sender, data.message, LandChatEvent.MessageSource.MINECRAFT);
                }
            });
        }

        // The collection now holds the parent's handlers, the fifteen added above and, except on
        // MULTIPAPER, the chat handler.
        return collection;
    }
}
