/*
 * Shared state and behaviour for a war between two member-holder parties, an attacking side and a
 * defending side, which concrete war types extend. The constructor fixes the phase and the points
 * needed to win from the war config, while the tribute can still change through addTribute and
 * setTribute. Team lookups work either by player UUID through trust checks or by holder through
 * hasWarEntity, and these feed broadcasts, surrender payments and expression variables. Ending a
 * war runs the subclass's terminate first and then delete, which removes the database record and
 * clears the war reference from both parties' lands.
 */
package me.selsarel.lands.war.declaration;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import me.selsarel.lands.utils.MessageHelper;
import me.selsarel.lands.config.WarConfig;
import me.selsarel.lands.Lands;
import me.selsarel.lands.utils.format.Formatter;
import me.selsarel.lands.api.framework.events.ExpressionEntity;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.api.war.declaration.WarDeclaration;
import me.selsarel.lands.api.war.enums.WarStatus;
import me.selsarel.lands.api.war.enums.WarTeam;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.utils.settings.types.TributeType;
import me.selsarel.lands.integration.economy.EconomyIntegration;
import me.selsarel.lands.core.inbox.StoredInboxMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractWar implements ExpressionEntity, WarState {
    protected final AbstractMemberHolder attacker;
    protected final AbstractMemberHolder defender;
    /**
     * Chosen once in the constructor and never reassigned in this class.
     */
    protected final WarStatus status;
    protected final float pointsNeeded;
    /**
     * The only mutable field here; addTribute keeps it non-negative, but setTribute stores any
     * value unchecked.
     */
    protected double tribute;

    /**
     * A land counts as involved when its ID matches the territory ID of either side.
     */
    public boolean isInvolved(ClaimedLand land) {
        int id = land.getId();
        return id == attacker.getTerritories().getId() || id == defender.getTerritories().getId();
    }

    public AbstractWar(AbstractMemberHolder attacker, AbstractMemberHolder defender, double tribute) {
        this.attacker = attacker;
        this.defender = defender;
        this.tribute = tribute;
        // Instances that are also a WarDeclaration start in PREPARATION; every other subclass
        // starts directly in FIGHT.
        this.status = this instanceof WarDeclaration ? WarStatus.PREPARATION : WarStatus.FIGHT;
        WarConfig config = WarConfig.getInstance();
        // The smaller party's member count times the per-player value, floored at the configured
        // minimum. Example: 3 and 8 members, per-player 2.0, minimum 10 gives max(3 * 2.0, 10) =
        // 10.
        this.pointsNeeded = (float) Math.max(Math.min(attacker.getMembersAmount(), defender.getMembersAmount())
                * config.getDouble("points.towin.per-player"), config.getDouble("points.towin.min"));
    }

    public void addTribute(double tribute0) {
        this.tribute += tribute0;
        // A negative total is clamped to zero, so 5 plus -8 gives 0 rather than -3; only a
        // non-negative result is rounded.
        if (this.tribute < 0) {
            this.tribute = 0;
        } else {
            this.tribute = Formatter.round(this.tribute);
        }
    }

    // When excludeParticipants is set, only players trusted in neither party receive the message.
    @Override
    public void broadcast(@NotNull String message, @Nullable String[] values, @Nullable Function<Player, String[]> placeholders, boolean excludeParticipants) {
        // When the flag is false, every online player receives the message.
        MessageHelper.broadcastMessage(excludeParticipants ? Bukkit
                .getOnlinePlayers().stream().filter(player -> !attacker.isTrusted(player.getUniqueId()) && !defender.isTrusted(player.getUniqueId()))
                .collect(Collectors.toList()) : Bukkit.getOnlinePlayers(), message, values, placeholders);
    }

    /**
     * The subclass's terminate runs first with no winning player; delete afterwards removes the
     * database record and clears the lands' war references.
     */
    public void end(@Nullable MemberHolder nation, boolean aggressor, double tribute) {
        terminate(nation, aggressor, tribute, null);
        delete();
    }

    public abstract void terminate(@Nullable MemberHolder nation, boolean aggressor, double tribute, @Nullable Player winner);

    public @NotNull AbstractMemberHolder getAttackerParty() {
        return attacker;
    }

    public @NotNull AbstractMemberHolder getDefenderParty() {
        return defender;
    }

    // Returns the party opposing the given player, or null if the player belongs to neither party.
    public @Nullable AbstractMemberHolder getPartyOf(UUID uuid) {
        if (attacker.isTrusted(uuid)) {
            return defender;
        } else if (defender.isTrusted(uuid)) {
            return attacker;
        } else {
            return null;
        }
    }

    @Override
    public @NotNull MemberHolder getEnemy(@NotNull MemberHolder holder) {
        // A land listed among a party's children maps to the opposing party as well. A holder in
        // neither party gets itself back rather than null.
        if (attacker.equals(holder) || attacker.getChildren().contains(holder)) {
            return defender;
        } else if (defender.equals(holder) || defender.getChildren().contains(holder)) {
            return attacker;
        } else {
            return holder;
        }
    }

    public @NotNull AbstractMemberHolder getPartyByTeam(@NotNull WarTeam team) {
        return team == WarTeam.ATTACKER ? attacker : defender;
    }

    @Override
    public int getId() {
        // The war's ID is the defending party's ID.
        return getDefenderParty().getId();
    }

    @Override
    public double getMaxTribute(@NotNull WarTeam team) {
        String path = "surrender.tribute.max." + (team == WarTeam.ATTACKER ? "attacker" : "defender");

        WarConfig config = WarConfig.getInstance();

        double amount = config.getDouble(path);
        // The tribute mode is read from a sibling key made by appending ".nm" to the amount's
        // path.
        TributeType type = config.getMode(path + ".nm");

        if (type == TributeType.PERCENTAGE) {
            AbstractMemberHolder nation = getPartyByTeam(team);
            // In percentage mode the amount is a share of the party's balance, looked up by its
            // owner: a balance of 2000 with amount 15 gives 2000 / 100 * 15 = 300.
            return Formatter.round(Lands.getPlugin().getEconomy().getBalance(Bukkit.getOfflinePlayer(nation.getOwnerUID()), nation) / 100.0 * amount);
        } else {
            return amount;
        }
    }

    @Override
    public float getPointsToWin() {
        return pointsNeeded;
    }

    @Override
    public WarStatus getState() {
        return status;
    }

    @Override
    public @NotNull WarTeam getTeam(@NotNull MemberHolder holder) {
        // Holders are matched through hasWarEntity, unlike the player overload below, which goes
        // by trust.
        if (attacker.hasWarEntity(holder)) {
            return WarTeam.ATTACKER;
        } else if (defender.hasWarEntity(holder)) {
            return WarTeam.DEFENDER;
        } else {
            return WarTeam.NEUTRAL;
        }
    }

    @Override
    public @NotNull WarTeam getTeam(@NotNull LandPlayer player) {
        UUID uuid = player.getUID();
        return attacker.isTrusted(uuid) ? WarTeam.ATTACKER : (defender.isTrusted(uuid) ? WarTeam.DEFENDER : WarTeam.NEUTRAL);
    }

    @Override
    public double getTribute(@NotNull MemberHolder holder) {
        // Defenders get the stored tribute; any other team, neutral included, gets the attacking
        // team's configured maximum.
        return holder.getWarTeam() == WarTeam.DEFENDER ? tribute : getMaxTribute(WarTeam.ATTACKER);
    }

    @Override
    public double getTribute() {
        return tribute;
    }

    @Override
    public void setTribute(double tribute) {
        this.tribute = tribute;
    }

    public boolean isAttacker(AbstractMemberHolder nation) {
        return nation.getWarTeam() == WarTeam.ATTACKER;
    }

    public boolean isMember(UUID uuid) {
        return attacker.isTrusted(uuid) || defender.isTrusted(uuid);
    }

    @Override
    public boolean isParticipating(@NotNull MemberHolder holder) {
        // A null holder throws a NullPointerException with this message instead of reaching
        // hasWarEntity.
        Objects.requireNonNull(holder, "MemberHolder can't be null");
        return attacker.hasWarEntity(holder) || defender.hasWarEntity(holder);
    }

    @Override
    public void delete() {
        // The database record goes first, then each party's child lands lose their war reference.
        Lands.getPlugin().getDatabase().deleteWar(this);

        for (AbstractMemberHolder member : getParties()) {
            member.getChildren().forEach(land -> land.setWar((WarState) null));

            // Only a nation party has its own war reference cleared; for other party types only
            // the children are reset.
            if (member.getType() == HolderType.NATION) {
                member.setWar((WarState) null);
            }
        }
    }

    public abstract void terminateForParty(AbstractMemberHolder nation, boolean aggressor, double tribute, @Nullable Player winner);

    @Override
    public void setAffectedPlayers(@NotNull String path, ImmutableMap.@NotNull Builder<String, Collection<UUID>> builder) {
        // Both sides write into the same builder, so the side-specific prefixes keep their keys
        // apart.
        attacker.setAffectedPlayers(path + "attacker_", builder);
        defender.setAffectedPlayers(path + "defender_", builder);
    }

    @Override
    public void setExpressionVariables(@NotNull String path, ImmutableMap.@NotNull Builder<String, Object> builder, @Nullable UUID targetPlayer) {
        attacker.setExpressionVariables(path + "attacker_", builder, targetPlayer);
        defender.setExpressionVariables(path + "defender_", builder, targetPlayer);
    }

    @Override
    public boolean surrender(@NotNull MemberHolder holder, @Nullable Player player) {
        double tribute = getTribute(holder);
        EconomyIntegration eco = Lands.getPlugin().getEconomy();

        // The tribute is withdrawn from the surrendering holder before anything else. If that
        // fails, the method returns false with no messages sent, no deposit made and the war still
        // running.
        if (!eco.withdraw(Bukkit.getOfflinePlayer(holder.getOwnerUID()), tribute, holder)) {
            return false;
        } else {
            AbstractMemberHolder enemy = (AbstractMemberHolder) getEnemy(holder);

            // The winning side is notified with the surrendering holder's war name and the amount,
            // then credited the same tribute.
            enemy.addInboxMessage(new StoredInboxMessage(InboxCategory.WAR, "war.surrender.received", new String[]{"{0}", "{1}"}, new String[]{holder.getWarName(), String.valueOf(tribute)}, false), true, player);
            eco.deposit(Bukkit.getOfflinePlayer(enemy.getOwnerUID()), tribute, enemy);
            ((AbstractMemberHolder) holder).addInboxMessage(new StoredInboxMessage(InboxCategory.WAR, "war.surrender.sent", new String[]{"{0}"}, new String[]{String.valueOf(tribute)}, false), true, player);

            // The war ends with the receiving party passed as the nation, aggressor set to true
            // and the amount actually paid.
            end(enemy, true, tribute);
            return true;
        }
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        // The key depends on party type: a land is stored under one key, any other holder type
        // under the key with the "n" suffix, so readers can tell which kind of ID it is.
        json.addProperty(this.attacker.getType() == HolderType.LAND ? "att" : "attn", this.attacker.getId());
        json.addProperty(this.defender.getType() == HolderType.LAND ? "def" : "defn", this.defender.getId());
        return json;
    }

    public abstract JsonObject toExtendedJson();

    public AbstractMemberHolder[] getParties() {
        // Returns a new array on each call, always ordered attacking side first, then defending
        // side.
        return new AbstractMemberHolder[]{attacker, defender};
    }

    @Override
    public MemberHolder[] getEntities() {
        return getParties();
    }

    @Override
    public @NotNull MemberHolder getDefender() {
        return getDefenderParty();
    }

    @Override
    public @NotNull MemberHolder getMemberHolder(@NotNull WarTeam team) {
        return getPartyByTeam(team);
    }

    @Override
    public @Nullable MemberHolder getEnemy(UUID p) {
        // Goes by trust, so unlike the holder overload above it returns null for a player in
        // neither party.
        return getPartyOf(p);
    }

    @Override
    public @NotNull MemberHolder getAttacker() {
        return getAttackerParty();
    }
}
