/*
 * Represents a one-sided war declaration between an attacker holder and a defender holder, from
 * sending through its preparation period to the start of the actual war. declare() checks
 * config-driven requirements; finalizeDeclaration() then stamps sentAt, makes the declaration both
 * holders' war state and notifies them. saveAndActivate() persists it, publishes it over Redis and
 * registers the state. Remaining preparation time is derived from sentAt on every call. start()
 * builds the war and, on the sending node, deletes the declaration record, saves the war,
 * publishes the start and registers the war state, in that order.
 */
package me.selsarel.lands.war.declaration;

import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.framework.util.PlayerLookup;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.sync.event.EventKey;
import me.selsarel.lands.Lands;
import me.selsarel.lands.data.event.war.DeclarationSentEvent;
import me.selsarel.lands.data.event.war.WarData;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.impl.inbox.LandsInboxMessage;
import me.selsarel.lands.util.DateUtils;
import me.selsarel.lands.war.ActiveWar;
import me.selsarel.lands.settings.Config;
import me.selsarel.lands.api.applicationframework.cache.NodeType;
import me.selsarel.lands.api.events.war.WarStartEvent;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.declaration.WarDeclaration;
import me.selsarel.lands.api.war.enums.WarSetting;
import me.selsarel.lands.api.war.storage.WarHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnilateralWarDeclaration extends AbstractWar implements WarDeclaration {
    /**
     * Preparation length in seconds. Null means getPreparationTime reads the config default on
     * each call.
     */
    @Nullable
    private final Long preparationTime;
    /**
     * Send time in epoch milliseconds, epoch 0 until it is stamped. A mutual offer hands this same
     * Timestamp object to its replacement, so setTime on one is seen by both.
     */
    public Timestamp sentAt;

    public UnilateralWarDeclaration(@NotNull AbstractMemberHolder attacker, @NotNull AbstractMemberHolder defender, double tribute, @Nullable Long preparationTime) {
        this(attacker, defender, tribute, new Timestamp(0), preparationTime);
    }

    public UnilateralWarDeclaration(@NotNull AbstractMemberHolder attacker, @NotNull AbstractMemberHolder defender, double tribute, Timestamp timestamp, @Nullable Long preparationTime) {
        super(attacker, defender, tribute);

        this.preparationTime = preparationTime;
        this.sentAt = timestamp;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which is reported to the player.
     * Per holder, it checks balance, chunks and age against config keys suffixed with that
     * holder's team name. It then checks alliance, existing war state and member counts, and, if
     * enabled, that the defender has a member online. Example: a minimum balance of 1000 against a
     * balance of 250 sends {value} 750 and "lands deposit 1000"; the int cast drops fractions, so
     * 999.5 gives 999.
     */
    public boolean meetsRequirements(LandPlayerBase player) {
        Config cfg = Config.getInstance();

        for (AbstractMemberHolder holder : getHolders()) {
            String name = this.getTeam(holder).toString();
            double minBalance = cfg.getDouble("declaration.min-balance." + name);
            double balance = Lands.getPlugin().getEconomy().getBalance(PlayerLookup.getPlayer(holder.getOwnerUID()), holder);

            if (balance < minBalance) {
                player.sendMessage("wars.declare.min-balance." + name, new String[]{"{object}", "{min}", "{value}", "{cmd}"}, new String[]{holder.getWarName(), NumberFormatter.format(minBalance), String.valueOf(minBalance - balance), "lands deposit " + (int) minBalance});
                return false;
            }

            int minChunks = cfg.getInt("declaration.min-chunks." + name);
            int chunks = holder.getChunksAmount();

            if (chunks < minChunks) {
                player.sendMessage("wars.declare.min-chunks." + name, new String[]{"{object}", "{min}", "{value}", "{cmd}"}, new String[]{holder.getWarName(), String.valueOf(minChunks), String.valueOf(chunks), "lands claim"});
                return false;
            }

            long minAge = cfg.getLong("declaration.min-age." + name);
            long age = TimeFormatter.secondsSince(holder.getCreationTime());

            if (age < minAge) {
                player.sendMessage("wars.declare.min-age." + name, new String[]{"{object}", "{min}", "{value}"}, new String[]{holder.getWarName(), TimeFormatter.format(player, minAge), TimeFormatter.format(player, age)});
                return false;
            }
        }

        if (attacker.isAlly(defender)) {
            player.sendMessage("wars.declare.ally", new String[]{"{object}", "{cmd}"}, new String[]{attacker.getWarName(), (attacker.getType() == HolderType.NATION ? "nations" : "lands") + " menu relations"});
            return false;
        }

        // An existing war state only blocks if it is a different declaration. Equality by ULID
        // takes the defender's, so the state is compared as this same object.
        if (attacker.isInWar() && attacker.getWarState() != this) {
            player.sendMessage("wars.declare.already.attacker", new String[]{"{object}"}, new String[]{attacker.getWarName()});
            return false;
        }

        if (defender.isInWar() && defender.getWarState() != this) {
            player.sendMessage("wars.declare.already.defender", new String[]{"{object}"}, new String[]{defender.getWarName()});
            return false;
        }

        int minAttackers = cfg.getInt("declaration.min-players.attacker");
        if (attacker.getMembersAmount() < minAttackers) {
            player.sendMessage("wars.declare.min-players.attacker", new String[]{"{min}", "{object}"}, new String[]{String.valueOf(minAttackers), attacker.getWarName()});
            return false;
        }

        int minDefenders = cfg.getInt("declaration.min-players.defender");
        if (defender.getMembersAmount() < minDefenders) {
            player.sendMessage("wars.declare.min-players.defender", new String[]{"{min}", "{object}"}, new String[]{String.valueOf(minDefenders), defender.getWarName()});
            return false;
        }

        if (cfg.getBoolean("declaration.online") && defender.getOnlineLandPlayers().isEmpty()) {
            player.sendMessage("wars.declare.online", new String[]{"{object}"}, new String[]{defender.getWarName()});
            return false;
        }

        return true;
    }

    @Override
    public void endWar(@NotNull MemberHolder surrendree, boolean first, double money, @Nullable LandPlayerBase initiator) {
        // Both sides' war state is cleared before the surrender broadcast, and notifyEnd is passed
        // true for first whatever the caller gave.
        defender.clearWarState(this);
        attacker.clearWarState(this);

        this.notifyEnd((AbstractMemberHolder) surrendree, true, money, initiator);
    }

    @Override
    public long getTimeLeft() {
        // Seconds of preparation remaining, e.g. a preparation of 3600 with sentAt 600 s ago gives
        // 3000. The value goes negative once the period has passed.
        return this.getPreparationTime() - DateUtils.getDurationIn(sentAt.getTime(), "s");
    }

    @Override
    public String getTimeLeftFormatted(@Nullable PlayerData player) {
        // Formats the remaining time (of a mutual offer, its timeout). Zero or negative is shown as
        // 5 seconds.
        long timeLeft = this.getTimeLeft();
        if (timeLeft <= 0) timeLeft = 5;

        return TimeFormatter.format(player, timeLeft);
    }

    @Override
    public boolean hasFlag(@NotNull WarSetting setting) {
        // Every declaration reports the setting's global enabled state; nothing here depends on
        // this declaration.
        return setting.isEnabled();
    }

    public boolean isMutual() {
        return false;
    }

    public boolean canSend() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WarDeclaration)) return false;
        // Any WarDeclaration with the same ULID is equal, whether mutual or unilateral.
        return this.getULID().equals(((WarDeclaration) o).getULID());
    }

    /**
     * Makes this declaration both holders' war state.
     */
    public final void register() {
        attacker.joinWar(this);
        defender.joinWar(this);
    }

    public final UnilateralWarDeclaration finalizeDeclaration(@Nullable LandPlayerBase sender) {
        // Stamping here means preparation is measured from finalization, not from when a mutual
        // offer was first sent.
        sentAt.setTime(System.currentTimeMillis());
        UnilateralWarDeclaration finalDeclaration;

        // a mutual declaration is replaced by a normal one
        if (isMutual()) {
            // The copy gets the same tribute, preparationTime and sentAt object. register below
            // makes it, not the offer, the war state of both holders.
            finalDeclaration = new UnilateralWarDeclaration(attacker, defender, tribute, sentAt, preparationTime);
        } else {
            finalDeclaration = this;
        }

        finalDeclaration.register();

        String[] names = new String[]{"{attacker}", "{defender}", "{time}"};
        // values[2] starts empty; the broadcast callback fills it per recipient with that player's
        // formatted time, reusing one array.
        String[] values = new String[]{finalDeclaration.getAttackerHolder().getWarName(null), finalDeclaration.getDefenderHolder().getWarName(null), ""};
        String timeLeft = finalDeclaration.getTimeLeftFormatted(null);

        attacker.addInboxMessage(new LandsInboxMessage(InboxCategory.WAR, "war.declaration.sent", new String[]{"{0}", "{1}"}, new String[]{finalDeclaration.getDefenderHolder().getWarName(sender), timeLeft}, true), true, sender);
        defender.addInboxMessage(new LandsInboxMessage(InboxCategory.WAR, "war.declaration.received", new String[]{"{0}", "{1}"}, new String[]{finalDeclaration.getAttackerHolder().getWarName(sender), timeLeft}, true), true, sender);

        Lands.getPlugin().getDatabase();
        finalDeclaration.broadcast("wars.declare.broadcast", names, (online) -> {
            values[2] = finalDeclaration.getTimeLeftFormatted(online);
            return values;
        }, true);

        return finalDeclaration;
    }

    @NotNull
    @Override
    public CompletableFuture<Void> saveAndPublishToRedis() {
        // Publishing waits for the save, and a failed save skips it. The publish result is dropped
        // so callers get a Void future.
        return this.save().thenCompose((unused) -> {
            return Lands.getPlugin().getRedis().publish(EventKey.WAR_DECLARATION_SENT, new DeclarationSentEvent(this, null)).thenApply((count) -> {
                return null;
            });
        });
    }

    @NotNull
    public final CompletableFuture<Void> saveAndActivate() {
        return saveAndPublishToRedis().thenCompose((unused) -> {
            return AbstractWar.registerState(this);
        });
    }

    @Nullable
    public UnilateralWarDeclaration declare(@Nullable LandPlayerBase player) {
        if (player != null && !this.meetsRequirements(player)) {
            return null;
        }

        return this.finalizeDeclaration(player);
    }

    @Override
    @NotNull
    public final CompletableFuture<Void> save() {
        return Lands.getPlugin().getDatabase().saveClaimsAsync(this);
    }

    @Override
    public void sendCurrentInfo(@Nullable LandPlayer player) {
        String[] names = new String[]{"{time}", "{attacker}", "{defender}", "{cmd}"};
        String[] values = new String[]{this.getTimeLeftFormatted(player), attacker.getWarName(), defender.getWarName(), "wars menu"};

        // With no player, every online member of both sides is told. values[0] is rewritten before
        // each send, so each member gets the time in their own format.
        if (player != null) {
            player.sendMessage("wars.info.declaration.normal", names, values);
        } else {
            this.attacker.getOnlineLandPlayers().forEach((landPlayer) -> {
                values[0] = this.getTimeLeftFormatted(landPlayer);
                landPlayer.sendMessage("wars.info.declaration.normal", names, values);
            });

            this.defender.getOnlineLandPlayers().forEach((landPlayer) -> {
                values[0] = this.getTimeLeftFormatted(landPlayer);
                landPlayer.sendMessage("wars.info.declaration.normal", names, values);
            });
        }
    }

    @Override
    public void notifyEnd(@NotNull AbstractMemberHolder surrendree, boolean first, double money, @Nullable LandPlayerBase initiator) {
        String[] names = new String[]{"{object}", "{enemy}", "{tribute}"};
        // {object} names the surrendering holder's enemy and {enemy} the surrendering holder
        // itself.
        String[] values = new String[]{this.getEnemyHolder((MemberHolder) surrendree).getWarName(), surrendree.getWarName(), NumberFormatter.format(money)};

        this.broadcast("wars.end.surrender", names, (player) -> {
            return values;
        }, false);
    }

    public boolean isExpired() {
        // A unilateral declaration never expires; it moves toward startsSoon instead.
        return false;
    }

    @Override
    public CompletableFuture<War> start() {
        // Runs as the sending node, so the full start sequence in startWar happens here.
        return this.startWar(NodeType.SENDER);
    }

    public static War createWar(@Nullable War war, @NotNull AbstractMemberHolder attacker, @NotNull AbstractMemberHolder defender, double tribute) {
        // The AreaFilter refresh is queued on the scheduler, so it can run after this method
        // returns.
        LandsLogger.getScheduler().runTask(() -> {
            attacker.getOnlineLandPlayers().forEach(AreaFilter::update);
            defender.getOnlineLandPlayers().forEach(AreaFilter::update);
        });

        if (war == null) {
            war = new ActiveWar(attacker, defender, tribute);
        }

        // A registered WarHandler may replace the war with its own instance before initWar, and
        // that replacement is what is returned.
        WarHandler handler = Lands.getPlugin().getWarHandler();
        if (handler != null) {
            war = handler.createInstance(war);
        }

        ActiveWar.initWar(war);

        return war;
    }

    public CompletableFuture<War> startWar(@NotNull NodeType node) {
        // Only the sending node fires the start event, sends messages and runs the persistence
        // chain. Other nodes just get the created war in an already-completed future.
        War war = createWar(null, attacker, defender, tribute);

        if (node == NodeType.SENDER) {
            final War endWar = war;
            // These locals are taken from the war, which a WarHandler may have replaced, and they
            // shadow the fields.
            AbstractMemberHolder attacker = (AbstractMemberHolder) war.getAttacker();
            AbstractMemberHolder defender = (AbstractMemberHolder) war.getDefender();

            EventManager.callEvent(new WarStartEvent(war));

            String timeLeft = war.getTimeLeftFormatted(null);
            defender.addInboxMessage(new LandsInboxMessage(InboxCategory.WAR, "war.start", new String[]{"{0}", "{1}"}, new String[]{attacker.getWarName(null), timeLeft}, true), true, null);
            attacker.addInboxMessage(new LandsInboxMessage(InboxCategory.WAR, "war.start", new String[]{"{0}", "{1}"}, new String[]{defender.getWarName(null), timeLeft}, true), true, null);
            war.broadcast("wars.start.broadcast", new String[]{"{attacker}", "{defender}", "{time}"}, (landPlayer) -> {
                return new String[]{attacker.getWarName(landPlayer), defender.getWarName(landPlayer), war.getTimeLeftFormatted(landPlayer)};
            }, true);

            // The declaration record is deleted before the war is saved; then the start is
            // published and the war state registered. A failure at any stage skips the stages
            // after it.
            return Lands.getPlugin().getDatabase().deleteDeclarationAsync(this).thenCompose((unused) -> {
                return war.save();
            }).thenCompose((unused) -> {
                return Lands.getPlugin().getRedis().publish(EventKey.WAR_STARTED, new WarData(endWar));
            }).thenApply((unused) -> {
                AbstractWar.registerState(endWar);
                return endWar;
            });
        }

        return CompletableFuture.completedFuture(war);
    }

    public final long getPreparationTime() {
        // Read on each call, so a changed config default reaches declarations without an explicit
        // length. For example, null with declaration.preparation 600 gives 600.
        return this.preparationTime == null ? Config.getInstance().getLong("declaration.preparation") : this.preparationTime;
    }

    @Override
    public boolean startsSoon() {
        // True once the preparation period has fully elapsed. For example, a 600 s preparation
        // with 601 s since sentAt gives -1, so this returns true.
        return this.getPreparationTime() - DateUtils.getDurationIn(sentAt.getTime(), "s") <= 0;
    }

    @Override
    public JsonObject toJsonExtended() {
        JsonObject json = new JsonObject();
        json.add("teams", this.toJson());
        json.addProperty("tribute", tribute);
        json.addProperty("sent", sentAt.getTime());

        // Declarations that use the config default are written with no preparation key.
        if (preparationTime != null) {
            json.addProperty("preparation", preparationTime);
        }

        return json;
    }
}
