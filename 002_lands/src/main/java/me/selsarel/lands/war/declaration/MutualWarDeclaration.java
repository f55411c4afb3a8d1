/*
 * Models a war declaration that the defender must accept before it acts like a normal one.
 * declare() checks requirements, makes this offer both holders' war state, stamps sentAt and sends
 * the offer inbox messages. accept() runs the inherited declare(), whose finalize step swaps the
 * offer for a plain UnilateralWarDeclaration. deny() notifies both sides and removes the record.
 * Until then the offer never starts, and only a timeout measured from sentAt applies.
 */
package me.selsarel.lands.war.declaration;

import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.impl.inbox.LandsInboxMessage;
import me.selsarel.lands.settings.Config;
import me.selsarel.lands.api.applicationframework.cache.NodeType;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.war.declaration.MutualDeclaration;
import me.selsarel.lands.api.war.enums.WarTeam;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MutualWarDeclaration extends UnilateralWarDeclaration implements MutualDeclaration {

    public MutualWarDeclaration(@NotNull AbstractMemberHolder attacker, @NotNull AbstractMemberHolder defender, double tribute, @Nullable Long preparationTime) {
        super(attacker, defender, tribute, preparationTime);
    }

    public MutualWarDeclaration(@NotNull AbstractMemberHolder attacker, @NotNull AbstractMemberHolder defender, double tribute, Timestamp timestamp, @Nullable Long preparationTime) {
        super(attacker, defender, tribute, timestamp, preparationTime);
    }

    @Nullable
    public UnilateralWarDeclaration accept(LandPlayerBase player) {
        return super.declare(player);
    }

    /**
     * One inbox message naming the denying holder goes to both sides. The returned future is the
     * database removal for the given node, so waiting on it waits for the delete.
     */
    public CompletableFuture<Void> deny(LandPlayerBase player, AbstractMemberHolder holder, NodeType node) {
        LandsInboxMessage inbox = new LandsInboxMessage(InboxCategory.WAR, "war.declaration.mutual.denied", new String[]{"{0}"}, new String[]{holder.getWarName()}, true);

        for (AbstractMemberHolder member : this.getHolders()) {
            member.addInboxMessage(inbox, true, player);
        }

        player.sendMessage("wars.deny.success", new String[]{"{object}", "{enemy}"}, new String[]{holder.getWarName(), this.getEnemyHolder((MemberHolder) holder).getWarName()});
        return this.removeFromDatabase(node);
    }

    @Override
    public boolean isMutual() {
        return true;
    }

    @Nullable
    @Override
    public UnilateralWarDeclaration declare(@Nullable LandPlayerBase sender) {
        if (sender != null && !this.meetsRequirements(sender)) {
            return null;
        }

        // Registering makes this offer both holders' war state. Accept's later meetsRequirements
        // then passes the already-in-war checks, because those compare the state against this same
        // object.
        this.register();
        sentAt.setTime(System.currentTimeMillis());

        attacker.addInboxMessage(new LandsInboxMessage(InboxCategory.WAR, "war.declaration.mutual.sent", new String[]{"{0}"}, new String[]{defender.getWarName()}, true), true, sender);
        defender.addInboxMessage(new LandsInboxMessage(InboxCategory.WAR, "war.declaration.mutual.received", new String[]{"{0}", "{1}"}, new String[]{attacker.getWarName(), attacker.getColorName()}, true), true, sender);
        return this;
    }

    @Override
    public void sendCurrentInfo(@Nullable LandPlayer player) {
        // holder is null for a null player or for one on neither side; either way the branch below
        // sends each side its own variant to every online member.
        MemberHolder holder = player == null ? null : this.getHolder(this.getTeam(player));
        if (!this.isMutual()) {
            super.sendCurrentInfo(player);
        } else {
            String[] names = new String[]{"{attacker}", "{defender}", "{input}", "{tribute}", "{cmd_accept}", "{cmd_deny}"};
            String[] values = new String[]{attacker.getWarName(), defender.getWarName(), attacker.getColorName(), NumberFormatter.format(getTribute()), "wars declare " + attacker.getCMDName(), "wars deny"};
            if (player != null && holder != null) {
                player.sendMessage("wars.info.declaration.mutual." + (holder.getWarTeam() == WarTeam.ATTACKER ? "attacker" : "defender"), names, values);
            } else {
                attacker.getOnlineLandPlayers().forEach((landPlayer) -> {
                    landPlayer.sendMessage("wars.info.declaration.mutual.attacker", names, values);
                });

                defender.getOnlineLandPlayers().forEach((landPlayer) -> {
                    landPlayer.sendMessage("wars.info.declaration.mutual.defender", names, values);
                });
            }
        }
    }

    @Override
    public long getTimeLeft() {
        // Returns the configured timeout itself, not what remains of it, so the inherited
        // getTimeLeftFormatted always shows the full timeout.
        return Config.getInstance().getLong("declaration.mutual.declaration-timeout");
    }

    @Override
    public boolean isExpired() {
        long timeLeft = this.getTimeLeft();
        // A timeout below 1 disables expiry. Otherwise, e.g. a timeout of 3600 with sentAt 3600 s
        // ago gives 0, which counts as expired.
        if (timeLeft < 1) return false;
        long elapsed = TimeFormatter.secondsSince(sentAt.getTime());
        return timeLeft - elapsed <= 0;
    }

    @Override
    public boolean startsSoon() {
        // An offer has no preparation phase, so it is never reported as starting soon.
        return false;
    }

    @Override
    public JsonObject toJsonExtended() {
        JsonObject json = super.toJsonExtended();
        json.addProperty("mutual", true);

        return json;
    }
}
