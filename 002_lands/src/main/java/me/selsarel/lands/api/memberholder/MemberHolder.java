package me.selsarel.lands.api.memberholder;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.api.applicationframework.util.ULID;
import me.selsarel.lands.api.events.LandChatEvent;
import me.selsarel.lands.api.framework.events.ExpressionEntity;
import me.selsarel.lands.api.framework.holder.Changeable;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.holders.BalanceHolder;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.inbox.InboxMessage;
import me.selsarel.lands.api.levels.Level;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.relations.Relation;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.WarStats;
import me.selsarel.lands.api.war.enums.WarTeam;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A land or a nation: something with an owner and members, a bank, a level, an inbox, relations
 * to other holders, and wars.
 */
public interface MemberHolder extends ExpressionEntity, CMDTarget, BalanceHolder, Changeable {

    int getId();

    ULID getULID();

    HolderType getType();

    /**
     * The name without colours.
     */
    String getName();

    String getColorName();

    /**
     * Renames the holder; false if a listener stopped it.
     *
     * @throws me.selsarel.lands.api.framework.exceptions.NameAlreadyTakenException if another holder has the name
     */
    boolean setName(@Nullable LandPlayer player, @NotNull String name);

    /**
     * The name as shown to the enemies in a war.
     */
    String getWarName();

    String getWarName(@Nullable PlayerData player);

    UUID getOwnerUID();

    /**
     * When the holder was made, in milliseconds since the epoch.
     */
    long getCreationTime();

    Timestamp getCreatedAt();

    ItemStack getIcon();

    void setIcon(@Nullable ItemStack icon);

    /**
     * The key that starts the names of the holder's values in event rule expressions.
     */
    String getExpressionPrefix();

    Collection<UUID> getTrustedPlayers();

    boolean isTrusted(@NotNull UUID player);

    boolean isTrusted(@NotNull LandPlayer landPlayer);

    int getMembersAmount();

    int getChunksAmount();

    Collection<? extends LandPlayer> getOnlineLandPlayers();

    Collection<Player> getOnlinePlayers();

    Level getLevel();

    /**
     * Works out the level the holder has reached; only the requirements if onlyRequirements is set.
     */
    CompletableFuture<? extends Level> calculateLevel(boolean onlyRequirements);

    /**
     * The value of a cached requirement.
     *
     * @throws IllegalArgumentException if no cached requirement has this name
     */
    float getCachedRequirement(@NotNull String requirement);

    boolean isRequirementCached(@NotNull String requirement);

    /**
     * Adds the amount to the cached value; null if the requirement is unknown.
     */
    CompletableFuture<@Nullable Float> modifyRequirementCache(@NotNull String requirement, float amount, boolean bypassMinimumLimit);

    void updateRequirementCache(@NotNull String requirement, float value);

    void updateRequirementCache(@NotNull String requirement, float value, boolean save);

    /**
     * The money the members would pay in taxes at the next collection.
     */
    double getEstimatedTaxRevenue(@Nullable Object object, boolean checkMembersOnly, boolean includeInactive);

    Collection<? extends MemberHolder> getAllies();

    Collection<? extends MemberHolder> getEnemies();

    boolean isAlly(@NotNull MemberHolder holder);

    boolean isEnemy(@NotNull MemberHolder holder);

    /**
     * The relation of this holder to the land or nation the player belongs to.
     */
    Relation getRelation(@NotNull UUID player);

    WarStats getStats();

    /**
     * The war the holder is in, or null.
     */
    @Nullable War getWar();

    WarTeam getWarTeam();

    boolean isInWar();

    /**
     * Whether the holder takes part in the war as this holder or as part of it (a land of a
     * nation).
     */
    boolean hasWarEntity(@NotNull MemberHolder holder);

    /**
     * Whether the holder's land is a battlefield of its war.
     */
    boolean isWarField();

    CompletableFuture<Boolean> leaveWar();

    /**
     * When the holder last placed a capture flag, in milliseconds since the epoch.
     */
    long getLastCaptureFlagPlacement();

    /**
     * When the war shield ends, in milliseconds since the epoch.
     */
    long getWarshield();

    boolean hasWarshield();

    void addWarshield(long milliseconds);

    void setWarShield(long milliseconds);

    List<? extends InboxMessage> getInbox();

    List<? extends InboxMessage> getInbox(@NotNull InboxCategory category);

    void removeInboxMessage(@NotNull InboxMessage message);

    /**
     * Sends a chat message to the online members.
     */
    void sendMessage(@NotNull UUID sender, @NotNull String message, LandChatEvent.MessageSource source);

    /**
     * The border colour on web maps, or null for the default.
     */
    @Nullable Integer getWebMapBorderColor();

    @Nullable Integer getWebMapFillColor();

    /**
     * Deletes the holder.
     */
    CompletableFuture<Boolean> delete(@Nullable LandPlayer player);
}
