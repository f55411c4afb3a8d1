/*
 * Holds the two sides of a war or war declaration, with the tribute and the points needed to win,
 * and answers the shared WarState questions: which side a holder or player is on, who the enemy
 * is, and how much tribute applies. The status is fixed at construction: PREPARATION for
 * subclasses that implement WarDeclaration, FIGHT for all others. Surrender moves tribute through
 * the economy and sends inbox messages, then calls end. end runs the subclass's endWar and then
 * delete, which clears the state from both parties before the database removes it. Id, ULID,
 * hashing and equality all come from the defending side.
 */
package me.selsarel.lands.war.declaration;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import me.selsarel.lands.api.war.War;
import me.selsarel.lands.war.ActiveWar;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.Lands;
import me.selsarel.lands.util.MessageUtils;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.integration.economy.LandsEconomy;
import me.selsarel.lands.settings.Config;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.api.applicationframework.cache.NodeType;
import me.selsarel.lands.api.applicationframework.util.ULID;
import me.selsarel.lands.api.events.BroadcastEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.events.ExpressionEntity;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.api.war.declaration.WarDeclaration;
import me.selsarel.lands.api.war.enums.WarStatus;
import me.selsarel.lands.api.war.enums.WarTeam;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractWar implements ExpressionEntity, WarState {

    /**
     * The two sides. They are not final because onMemberHolderUpdated swaps in a replacement
     * holder object.
     */
    protected me.selsarel.lands.memberholder.AbstractMemberHolder attacker, defender;
    protected final WarStatus state;
    protected final float pointsToWin;
    /**
     * The tribute the defending side pays on surrender. addTribute keeps it at zero or above, but
     * setTribute stores any value as given.
     */
    protected double tribute;

    // whether the land is the parent of either party
    public boolean sharesHolderWith(me.selsarel.lands.area.ClaimedLand claimedLand) {
        return (claimedLand.equals(this.attacker.getParent()) || claimedLand.equals(this.defender.getParent()));
    }

    public AbstractWar(me.selsarel.lands.memberholder.AbstractMemberHolder holderAttacker, me.selsarel.lands.memberholder.AbstractMemberHolder holderDefender, double tribute) {
        this.attacker = holderAttacker;
        this.defender = holderDefender;
        this.tribute = tribute;

        // Chosen from the runtime type, so the status cannot change later on the same object.
        this.state = this instanceof WarDeclaration ? WarStatus.PREPARATION : WarStatus.FIGHT;

        Config config = Config.getInstance();
        // The smaller side sets the target, and the configured minimum is a floor. Example: sides
        // of 4 and 10 members, per-player 5 and min 30 give min(4,10)=4, then 4*5=20, then
        // max(20,30)=30 points.
        this.pointsToWin = (float) Math.max(Math.min(holderAttacker.getMembersAmount(), holderDefender.getMembersAmount()) * config.getDouble("points.towin.per-player"), config.getDouble("points.towin.min"));
    }

    /**
     * Makes a war state known: both sides (and the lands of a nation side) join it. A war is also
     * held by the database and told to its online players.
     */
    @NotNull
    public static CompletableFuture<Void> registerState(@NotNull WarState state) {
        // The War branch is checked first. A state that is a War is sent to the database and
        // ActiveWar only, and its holders are not joined in this method.
        if (state instanceof War war) {
            Lands.getPlugin().getDatabase().addWar(war);
            ActiveWar.initWar(war);
        } else if (state instanceof AbstractWar war) {
            for (me.selsarel.lands.memberholder.AbstractMemberHolder holder : war.getHolders()) {
                holder.joinWar(state);
            }
        }

        // All the work above runs synchronously, so the returned future is already complete.
        return CompletableFuture.completedFuture(null);
    }

    public static CompletableFuture<Void> saveBoth(WarState war) {
        // The defending side's save starts only after the first side's future completes. If the
        // first save fails, the second is skipped and the returned future fails.
        return war.getAttacker().saveAndPublishToRedis().thenCompose(saved -> war.getDefender().saveAndPublishToRedis());
    }

    @Override
    public final void onMemberHolderUpdated(@NotNull MemberHolder oldHolder, @NotNull MemberHolder newHolder) {
        // Only the side that equals oldHolder is replaced, and nothing changes when neither side
        // matches. The cast needs newHolder to be an AbstractMemberHolder.
        if (this.attacker.equals(oldHolder)) {
            this.attacker = (me.selsarel.lands.memberholder.AbstractMemberHolder) newHolder;
        } else if (this.defender.equals(oldHolder)) {
            this.defender = (me.selsarel.lands.memberholder.AbstractMemberHolder) newHolder;
        }
    }

    public void addTribute(double amount) {
        this.tribute += amount;

        // Negative totals clamp to zero, for example 50 plus -80 gives 0. Totals of zero or more
        // are rounded.
        if (this.tribute < 0) {
            this.tribute = 0;
        } else {
            this.tribute = NumberFormatter.round(tribute);
        }
    }

    @Override
    public void broadcast(String messageId, String[] variables, Function<LandPlayer, String[]> playerVariables, boolean excludeFriends) {
        LandsDataManager dataManager = Lands.getPlugin().getDatabase();

        // With excludeFriends set, a player without SHOW_INBOX is always kept. A player with it is
        // kept only when trusted in neither side. Without the flag, every player the database
        // knows is broadcast to.
        MessageUtils.broadcast(excludeFriends ? dataManager.getPlayers().stream().filter(player -> {
            if (!player.hasFlag(Flags.SHOW_INBOX)) {
                return true;
            }

            UUID playerId = player.getUUID();
            return !this.attacker.isTrusted(playerId) && !this.defender.isTrusted(playerId);
        }).collect(Collectors.toList()) : dataManager.getPlayers(), BroadcastEvent.Category.WAR_STATE_CHANGED, messageId, variables, playerVariables);
    }

    public CompletableFuture<Void> end(@Nullable MemberHolder winner, boolean createAttacks, double tribute) {
        // endWar runs synchronously with no player passed as its fourth argument. The returned
        // future is the delete, which clears the holders' states and removes the stored war.
        endWar(winner, createAttacks, tribute, null);
        return delete();
    }

    public abstract void endWar(@Nullable MemberHolder winner, boolean createAttacks, double tribute, @Nullable LandPlayerBase landPlayerBase);

    public me.selsarel.lands.memberholder.AbstractMemberHolder getAttackerHolder() {
        return attacker;
    }

    public @NotNull me.selsarel.lands.memberholder.AbstractMemberHolder getDefenderHolder() {
        return defender;
    }

    public @Nullable me.selsarel.lands.memberholder.AbstractMemberHolder getEnemyByPlayer(UUID playerId) {
        // The attacking side is checked first, so a player trusted in both gets the defending side
        // as enemy. The result is null when the player is trusted in neither.
        return this.attacker.isTrusted(playerId) ? this.defender : this.defender.isTrusted(playerId) ? this.attacker : null;
    }

    public @NotNull me.selsarel.lands.memberholder.AbstractMemberHolder getEnemyHolder(@NotNull MemberHolder holder) {
        // A holder counts as part of a side if it equals that side or is one of its claimed lands.
        // Any other holder is cast and returned as its own enemy.
        return this.attacker.equals(holder) || this.attacker.getClaimedLands().contains(holder) ? defender : (this.defender.equals(holder) || this.defender.getClaimedLands().contains(holder) ? attacker : (me.selsarel.lands.memberholder.AbstractMemberHolder) holder);
    }

    /**
     * The side the player is trusted in; null when neither. The attacker is checked first.
     */
    public @Nullable me.selsarel.lands.memberholder.AbstractMemberHolder getHolder(@NotNull UUID playerId) {
        return this.attacker.isTrusted(playerId) ? this.attacker : this.defender.isTrusted(playerId) ? this.defender : null;
    }

    /**
     * Same as {@link #getEnemyHolder(MemberHolder)}, the name its other callers use.
     */
    public @NotNull me.selsarel.lands.memberholder.AbstractMemberHolder getOpponent(@NotNull MemberHolder holder) {
        return this.getEnemyHolder(holder);
    }

    public @NotNull me.selsarel.lands.memberholder.AbstractMemberHolder getHolder(@NotNull WarTeam team) {
        // Any team other than ATTACKER, NEUTRAL included, maps to the defending side.
        return team == WarTeam.ATTACKER ? this.attacker : this.defender;
    }

    @Override
    @Deprecated
    public int getId() {
        // Taken from the defending side, so this war and its defender report the same id.
        return getDefenderHolder().getId();
    }

    @Override
    public @NotNull ULID getULID() {
        // Borrowed from the defending side. hashCode and equals rely on it, so two war objects
        // with the same defender compare equal.
        return getDefenderHolder().getUlid();
    }

    @Override
    public double getMaxTribute(@NotNull WarTeam warTeam) {
        // The key depends on the team, for example "surrender.tribute.max.defender".
        final String path = "surrender.tribute.max." + (warTeam == WarTeam.ATTACKER ? "attacker" : "defender");

        Config config = Config.getInstance();
        double percents = config.getDouble(path);

        // When the ".nm" subkey says PERCENTAGE, the value is a percent of that side's balance: a
        // balance of 2000 at 15 gives 2000/100*15 = 300, then rounded. Otherwise the configured
        // number is returned as a fixed amount.
        if (config.getTributeType(path + ".nm") == me.selsarel.lands.util.config.value.TributeType.PERCENTAGE) {
            me.selsarel.lands.memberholder.AbstractMemberHolder holder = getHolder(warTeam);
            return NumberFormatter.round(Lands.getPlugin().getEconomy().getBalance(Bukkit.getOfflinePlayer(holder.getOwnerUID()), holder) / 100 * percents);
        }

        return percents;
    }

    @Override
    public float getPointsToWin() {
        return pointsToWin;
    }

    @Override
    public WarStatus getState() {
        return state;
    }

    @Override
    public @NotNull WarTeam getTeam(@NotNull MemberHolder memberHolder) {
        // The defending side is checked first. hasWarEntity is used, so holders that side counts
        // as its own are included; a holder in neither side is NEUTRAL.
        return this.defender.hasWarEntity(memberHolder) ? WarTeam.DEFENDER : (this.attacker.hasWarEntity(memberHolder) ? WarTeam.ATTACKER : WarTeam.NEUTRAL);
    }

    protected final @NotNull WarTeam getTeamOf(@NotNull LandPlayer landPlayer) {
        UUID playerId = landPlayer.getUID();
        // This also checks the defending side first. getHolder(UUID) checks the other side first,
        // so a player trusted in both is DEFENDER here but gets the attacking side there.
        return defender.isTrusted(playerId) ? WarTeam.DEFENDER : (attacker.isTrusted(playerId) ? WarTeam.ATTACKER : WarTeam.NEUTRAL);
    }

    @Override
    public @NotNull WarTeam getTeam(@NotNull LandPlayer landPlayer) {
        return getTeamOf(landPlayer);
    }

    @Override
    public double getTribute(@NotNull MemberHolder memberHolder) {
        // The team is read from the holder itself, not from this war. A DEFENDER holder pays the
        // stored tribute; any other team gets the attacking side's configured maximum.
        return memberHolder.getWarTeam() == WarTeam.DEFENDER ? this.tribute : getMaxTribute(WarTeam.ATTACKER);
    }

    @Override
    public double getTribute() {
        return tribute;
    }

    @Override
    public void setTribute(double tribute) {
        this.tribute = tribute;
    }

    public boolean isAttacker(me.selsarel.lands.memberholder.AbstractMemberHolder holder) {
        // This relies on the holder's own war team, not on whether the holder is this war's
        // attacking side.
        return holder.getWarTeam() == WarTeam.ATTACKER;
    }

    public boolean isTrustedMember(UUID playerId) {
        return this.attacker.isTrusted(playerId) || this.defender.isTrusted(playerId);
    }

    @Override
    public boolean isParticipating(@NotNull MemberHolder memberHolder) {
        // A null holder fails here with this message instead of failing deeper inside
        // hasWarEntity.
        Objects.requireNonNull(memberHolder, "MemberHolder can't be null");
        return this.attacker.hasWarEntity(memberHolder) || this.defender.hasWarEntity(memberHolder);
    }

    @Override
    public int hashCode() {
        return getULID().hashCode();
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof AbstractWar && getULID().equals(((AbstractWar) object).getULID());
    }

    @Override
    public final void removeFromBothParties() { // clear the war state from the sub holders of both parties
        for (final me.selsarel.lands.memberholder.AbstractMemberHolder memberHolder : getHolders()) {
            memberHolder.getClaimedLands().forEach(subHolder -> subHolder.clearWarState(this));

            if (memberHolder.getType() == HolderType.NATION) {
                // nations also clear the state on themselves
                memberHolder.clearWarState(this);
            }
        }
    }

    @NotNull
    public final CompletableFuture<Void> removeFromDatabase(@NotNull NodeType nodeType) {
        // The in-memory state is cleared before the database delete starts, so it is gone locally
        // even if the delete fails.
        removeFromBothParties();

        // Failures are logged and replaced with null, so the future completes normally. Callers of
        // delete, end and surrender see no error.
        return Lands.getPlugin().getDatabase().deleteWarState(this, nodeType).exceptionally(ex -> {
            LandsLogger.logError("Failed to delete war state", ex);
            return null;
        });
    }

    @Override
    public @NotNull CompletableFuture<Void> delete() {
        // Deletes as the SENDER node type.
        return this.removeFromDatabase(NodeType.SENDER);
    }

    @Override
    public abstract @NotNull CompletableFuture<Void> save();

    @Override
    public void setExpressionVariables(@NotNull String prefix, ImmutableMap.@NotNull Builder<String, Object> builder, @Nullable UUID vantage) {
        // Each side writes under the prefix plus its own side name, so the two sides' keys don't
        // collide in the shared builder.
        this.attacker.setExpressionVariables(prefix + "attacker_", builder, vantage);
        this.defender.setExpressionVariables(prefix + "defender_", builder, vantage);
    }

    @Override
    public void setAffectedPlayers(@NotNull String prefix, ImmutableMap.@NotNull Builder<String, Collection<UUID>> builder) {
        // Player sets are keyed the same way as the expression variables above.
        this.attacker.setAffectedPlayers(prefix + "attacker_", builder);
        this.defender.setAffectedPlayers(prefix + "defender_", builder);
    }

    public abstract void notifyEnd(me.selsarel.lands.memberholder.AbstractMemberHolder winner, boolean createAttacks, double tribute, @Nullable LandPlayerBase notifyException);

    @Override
    public CompletableFuture<Boolean> surrender(final @NotNull MemberHolder surrenderer, final @Nullable LandPlayer player) {
        // From getTribute: the stored tribute when the surrenderer is a DEFENDER, otherwise the
        // attacking side's configured maximum.
        final double tribute = this.getTribute(surrenderer);

        final LandsEconomy economy = Lands.getPlugin().getEconomy();
        // The money comes from the surrendering holder's owner account. If the withdrawal fails,
        // false is returned before any message, deposit or state change.
        if (!economy.withdraw(Bukkit.getOfflinePlayer(surrenderer.getOwnerUID()), tribute, surrenderer)) {
            return CompletableFuture.completedFuture(false);
        }

        // For a holder outside both sides, getEnemyHolder returns the surrenderer itself.
        final me.selsarel.lands.memberholder.AbstractMemberHolder winner = this.getEnemyHolder(surrenderer);

        winner.addInboxMessage(new me.selsarel.lands.impl.inbox.LandsInboxMessage(InboxCategory.WAR, "war.surrender.received", new String[]{"{0}", "{1}"}, new String[]{surrenderer.getWarName(), NumberFormatter.format(tribute)}, false), true, player);
        // The deposit result is not checked; the withdrawal has already happened by this point.
        economy.deposit(Bukkit.getOfflinePlayer(winner.getOwnerUID()), tribute, winner);

        ((me.selsarel.lands.memberholder.AbstractMemberHolder) surrenderer).addInboxMessage(new me.selsarel.lands.impl.inbox.LandsInboxMessage(InboxCategory.WAR, "war.surrender.sent", new String[]{"{0}"}, new String[]{NumberFormatter.format(tribute)}, false), true, player);
        // Ends with createAttacks set. The future resolves to true once delete finishes, even when
        // the delete only logged a failure.
        return end(winner, true, tribute).thenApply(saved -> true);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        // Only the two side ULIDs are written here; subclasses write more in toJsonExtended.
        json.addProperty("attacker", this.attacker.getUlid().toString());
        json.addProperty("defender", this.defender.getUlid().toString());

        return json;
    }

    public abstract JsonObject toJsonExtended();

    public me.selsarel.lands.memberholder.AbstractMemberHolder[] getHolders() {
        // A new array is built on each call, always in the order attacking side then defending
        // side. getEntities and the removal loop use this order.
        return new me.selsarel.lands.memberholder.AbstractMemberHolder[]{this.attacker, this.defender};
    }

    @Override
    public MemberHolder[] getEntities() {
        return getHolders();
    }

    @Override
    public @NotNull MemberHolder getDefender() {
        return getDefenderHolder();
    }

    @Override
    public @NotNull MemberHolder getMemberHolder(@NotNull WarTeam team) {
        return getHolder(team);
    }

    @Override
    public @NotNull MemberHolder getEnemy(@NotNull MemberHolder holder) {
        return getEnemyHolder(holder);
    }

    @Override
    public @Nullable MemberHolder getEnemy(UUID playerId) {
        return getEnemyByPlayer(playerId);
    }

    @Override
    public MemberHolder getAttacker() {
        return getAttackerHolder();
    }
}
