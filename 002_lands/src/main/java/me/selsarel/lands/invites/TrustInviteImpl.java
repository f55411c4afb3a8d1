/*
 * Invite that trusts the receiver either in the whole land or in one area, chosen by the wholeLand
 * flag. Acceptance runs ordered checks: member limit, then war state for a receiver not yet
 * trusted, then the trust event. The first failing check returns its TrustResult and leaves the
 * invite in place. On success it trusts the receiver, broadcasts to the land's online players and
 * removes the invite. Publishing saves the land record and then the receiver's player data.
 */
package me.selsarel.lands.invites;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.api.events.LandTrustPlayerEvent;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.player.invite.InviteIntent;
import me.selsarel.lands.api.player.invite.TrustInvite;
import me.selsarel.lands.api.utils.TrustResult;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrustInviteImpl extends AbstractInvite implements TrustInvite {
    /**
     * Holds the same constructor argument as the inherited wholeLand; isWholeLand reads this copy,
     * while accept reads the inherited one.
     */
    private final boolean wholeLandFlag;
    /**
     * An area or land-level holder; its parent is always taken as the land the invite belongs to.
     */
    private final LandHolder landRecord;

    public TrustInviteImpl(LandHolder landRecord, UUID sender, UUID receiver, boolean wholeLand) {
        this(landRecord, sender, receiver, System.currentTimeMillis(), wholeLand);
    }

    public TrustInviteImpl(LandHolder landRecord, UUID sender, UUID receiver, long time, boolean wholeLand) {
        super(sender, receiver, time, wholeLand);
        this.landRecord = landRecord;
        this.wholeLandFlag = wholeLand;
    }

    @Override
    @NotNull
    public InviteIntent getIntent() {
        return InviteIntent.TRUST;
    }

    @Override
    @NotNull
    public final CompletableFuture<Void> saveAndPublishToRedis() {
        return landRecord.saveAndPublishToRedis()
                .thenCompose(v -> LandPlayerBase.saveByUuid(receiver));
    }

    @Override
    @NotNull
    public CompletableFuture<Void> save() {
        return landRecord.save();
    }

    @Override
    public TrustResult accept(@Nullable LandPlayer player) {
        ClaimedLand land = landRecord.getParent();
        // The member limit is checked before anything else, so a full land refuses even receivers
        // it already trusts.
        if (!land.canAddMember(receiver)) {
            if (player != null) {
                player.sendMessage("accept.max-members", new String[]{"{land}", "{members}"}, new String[]{land.getColorName(), String.valueOf(land.getMaxMembers())});
            }
            return TrustResult.FAILURE_MAX_MEMBERS;
        }

        // The war block applies only to newcomers; a receiver already trusted in the land may
        // still accept an area-level invite during a war.
        if (!land.isTrusted(receiver)) {
            final WarState state = land.findWarState();
            if (state != null) {
                if (player != null) {
                    player.sendMessage("accept.war", new String[]{"{land}", "{object}"}, new String[]{land.getColorName(), state.getEnemy(land).getWarName(player)});
                }

                return TrustResult.FAILURE_WAR;
            }
        }

        // Area-level invites pass their record cast to Area, so such a record must be an Area or
        // the cast throws ClassCastException; whole-land invites pass null.
        if (EventManager.callEvent(new LandTrustPlayerEvent(landRecord.getParent(), isWholeLand() ? null : (Area) landRecord, getSender(), getReceiver()))) {
            return TrustResult.FAILURE_PLUGIN;
        }

        if (wholeLand) {
            // The sender is passed as the player who performs the trust.
            land.trustMember(sender, null, receiver, null);

            String[] keys = new String[]{"{land}", "{player}"};
            String[] replacements = new String[]{land.getColorName(), LandsLogger.getInstance().getNameCache().getName(receiver)};
            land.getOnlineLandPlayers().forEach(rec -> rec.sendMessage("accept.land.broadcast", keys, replacements));
        } else {
            // Trust is limited to this record, so the receiver gains no land-wide membership here.
            landRecord.trustPlayer(receiver);

            String[] keys = new String[]{"{land}", "{area}", "{player}"};
            String[] replacements = new String[]{landRecord.getParent().getColorName(), landRecord.getColorName(),
                    LandsLogger.getInstance().getNameCache().getName(receiver)};

            landRecord.getParent().getOnlineLandPlayers().forEach(rec -> rec.sendMessage("accept.area.broadcast", keys, replacements));
        }

        // Reached only after all checks pass; every failure path returns earlier and keeps the
        // invite.
        removeInvite();
        return TrustResult.SUCCESS_TRUSTED;
    }

    @Override
    public final boolean isWholeLand() {
        return wholeLandFlag;
    }

    @Override
    public final LandHolder getLandRecord() {
        return landRecord;
    }
}
