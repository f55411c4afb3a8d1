/*
 * Trusts the receiving player in a whole land or in one area of it once they accept. accept runs
 * fixed gates in order: the member limit, the war state for players not yet trusted, then a
 * cancellable LandTrustPlayerEvent. It returns a failure result at the first gate that stops it.
 * Only after all three pass does it trust the player, broadcast to the land's online players and
 * remove the invite.
 */
package me.selsarel.lands.invite;

import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.LandTrustPlayerEvent;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.api.player.invite.InviteIntent;
import me.selsarel.lands.api.player.invite.TrustInvite;
import me.selsarel.lands.api.utils.TrustResult;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandData;
import me.selsarel.lands.utils.LandsLog;
import me.selsarel.lands.utils.helper.EventBus;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class LandTrustInvite extends BaseInvite implements TrustInvite {
    /**
     * Set from the same constructor argument as the inherited wholeLand, so the two always agree;
     * isWholeLand reads this one, accept reads the inherited one.
     */
    private final boolean wholeLand2;
    private final LandData land;

    public LandTrustInvite(LandData land, UUID sender, UUID receiver, boolean wholeLand) {
        this(land, sender, receiver, System.currentTimeMillis(), wholeLand);
    }

    public LandTrustInvite(LandData land, UUID sender, UUID receiver, long time, boolean wholeLand) {
        super(sender, receiver, time, wholeLand);
        this.land = land;
        this.wholeLand2 = wholeLand;
    }

    @Override
    @NotNull
    public InviteIntent getIntent() {
        return InviteIntent.TRUST;
    }

    @Override
    public TrustResult accept(Player player) {
        ClaimedLand claimedLand = this.land.getLand();

        if (!claimedLand.canAddMember(this.receiver)) {
            // The limit message goes to the receiver looked up by id, not to the player argument,
            // and only if they are online.
            if (Bukkit.getPlayer(this.receiver) != null) {
                Lands.getPlugin().getDatabase().getLandPlayer(Bukkit.getPlayer(this.receiver)).sendMessage("accept.max-members", new String[]{"{land}", "{members}"}, new String[]{claimedLand.getColorName(), String.valueOf(claimedLand.getMaxMembers())});
            }
            return TrustResult.FAILURE_MAX_MEMBERS;
        }

        // Players already trusted skip the war check, so a war only blocks adding new members.
        if (!claimedLand.isTrusted(this.receiver)) {
            WarState state = claimedLand.getWarState();
            if (state != null) {
                if (player != null) {
                    Lands.getPlugin().getDatabase().getLandPlayer(player).sendMessage("accept.war", new String[]{"{land}", "{object}"}, new String[]{claimedLand.getColorName(), state.getEnemy(claimedLand).getWarName()});
                }
                return TrustResult.FAILURE_WAR;
            }
        }

        // For a whole-land invite the event gets a null area; otherwise the invited LandData is
        // cast to Area.
        if (EventBus.isCancelled(new LandTrustPlayerEvent(this.land.getLand(), this.isWholeLand() ? null : (Area) this.land, this.getSender(), this.getReceiver()))) {
            return TrustResult.FAILURE_PLUGIN;
        }

        // Whole-land trust goes to the ClaimedLand and its broadcast names the land; area trust
        // goes to the invited LandData and its broadcast adds the area name.
        if (this.wholeLand) {
            claimedLand.trustPlayer(this.receiver);
            String[] placeholders = {"{land}", "{player}"};
            String[] values = {claimedLand.getColorName(), LandsLog.getInstance().getNameCache().getName(this.receiver)};
            claimedLand.getOnlineLandPlayers().forEach(onlinePlayer -> onlinePlayer.sendMessage("accept.land.broadcast", placeholders, values));
        } else {
            this.land.trustPlayer(this.receiver);
            String[] placeholders = {"{land}", "{area}", "{player}"};
            String[] values = {this.land.getLand().getColorName(), this.land.getColorName(), LandsLog.getInstance().getNameCache().getName(this.receiver)};
            this.land.getLand().getOnlineLandPlayers().forEach(onlinePlayer -> onlinePlayer.sendMessage("accept.area.broadcast", placeholders, values));
        }

        // Reached only on success, so every failed accept leaves the invite pending.
        this.removeFromLand();
        return TrustResult.SUCCESS_TRUSTED;
    }

    @Override
    public boolean isWholeLand() {
        return this.wholeLand2;
    }

    @Override
    public LandData getInvitedLand() {
        return this.land;
    }
}
