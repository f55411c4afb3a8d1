/*
 * Implements the land "trust" command, which gives a player access to a land or one of its areas,
 * either by inviting them or by trusting them directly. execute resolves the target player and
 * holder, calls setCurrentAction once the asynchronous trust chain finishes, and hands off to the
 * static trust method. trust first runs synchronous checks (self, role flag, already trusted,
 * member cap, war, ban), each ending in a completed future with a failure result. It then loads
 * the target player from the database and checks their land ownership, online state and land
 * limit. Only after that does it create an invite or trust directly, broadcast, and save.
 */
package me.selsarel.lands.command.land;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.framework.input.PlayerArgument;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.command.war.WarRoleFlag;
import me.selsarel.lands.Lands;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.invites.AbstractInvite;
import me.selsarel.lands.invites.TrustInviteImpl;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.player.ConsoleLandPlayer;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.visualization.WildernessVisualization;
import me.selsarel.lands.api.events.LandInvitePlayerEvent;
import me.selsarel.lands.api.events.LandTrustPlayerEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.api.utils.TrustResult;
import me.selsarel.lands.api.war.WarState;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrustCommand extends WarRoleFlag {


    public TrustCommand() {
        // The command is tied to the PLAYER_TRUST role flag and takes a player as its argument.
        super("trust", true, Flags.PLAYER_TRUST, CommandArgument.PLAYER);
    }

    /**
     * @param player     the player who trusts.
     * @param targetUUID the player to be trusted.
     * @param holder     the land or area for which to add the trusted player.
     * @return the add result.
     */
    public static CompletableFuture<TrustResult> trust(@NotNull LandPlayerBase player, @NotNull UUID targetUUID, LandHolder holder) {
        // Passing a null mode lets the config pick INVITE or TRUST, and notify is true so the
        // sender receives every result message.
        return trust(player, targetUUID, holder, null, true);
    }

    public static boolean isInviteEnabled() {
        // When this config value is true, a null mode resolves to INVITE; otherwise it resolves to
        // TRUST.
        return LandsConfig.getInstance().getBoolean("land.invite.enabled");
    }

    public static CompletableFuture<TrustResult> trust(@NotNull LandPlayerBase landPlayer, @NotNull UUID uuid, LandHolder holder, @Nullable TrustMode mode, boolean notify) {
        Objects.requireNonNull(landPlayer, "player can't be null");
        // Trusting yourself fails before any mode or permission logic runs.
        if (!checkNotSelf(landPlayer, uuid, Flags.PLAYER_TRUST, notify)) return CompletableFuture.completedFuture(TrustResult.FAILURE_SELF);
        if (mode == null) mode = isInviteEnabled() ? TrustMode.INVITE : TrustMode.TRUST;
        // Keeps the requested mode before bypass can rewrite INVITE to TRUST, so the sender can
        // later be told their invite became a direct trust.
        @Nullable TrustMode initialMode = mode;

        // The console skips the role-flag check. A player lacking the flag on an area also gets a
        // wilderness visualization of that area before FAILURE_ACCESS is returned.
        if (!(landPlayer instanceof ConsoleLandPlayer) && !holder.hasRoleFlag2(landPlayer, Flags.PLAYER_TRUST, notify)) {
            if (holder instanceof ClaimedArea) new WildernessVisualization(landPlayer, (ClaimedArea) holder);
            return CompletableFuture.completedFuture(TrustResult.FAILURE_ACCESS);
        }

        boolean bypass;
        // Bypass applies only to non-console players who can edit any land. It skips the
        // member-cap, war, ownership, offline and land-limit checks and forces direct trust
        // instead of an invite.
        if ((landPlayer instanceof ConsoleLandPlayer) || !landPlayer.canEditAnyLand()) bypass = false;
        else {
            bypass = true;
            if (mode == TrustMode.INVITE) mode = TrustMode.TRUST;
        }

        boolean trusted;
        boolean land;

        // Default settings mean the holder stands for the whole land, so trust is checked on the
        // parent land and land=true selects the "land" message keys and a whole-land invite.
        // Otherwise the check is on the area alone.
        if (holder.getSettings().isDefault()) {
            ClaimedLand claimedLand = holder.getParent();
            trusted = claimedLand.isPlayerFullyTrusted(uuid);
            land = true;
        } else {
            trusted = holder.isTrusted(uuid);
            land = false;
        }

        if (trusted) {
            if (notify)
                landPlayer.sendMessage("trust." + (land ? "land" : "area") + ".trusted", new String[]{"{player}", "{area}", "{land}"}, new String[]{LandsLogger.getPlugin().getNameCache().getName(uuid), holder.getColorName(), holder.getParent().getColorName()});
            return CompletableFuture.completedFuture(TrustResult.FAILURE_ALREADY);
        }

        if (!bypass) {
            // The member cap is checked on the parent land even when trusting into an area.
            if (!holder.getParent().canAddMember(uuid)) {
                if (notify)
                    landPlayer.sendMessage("trust.max-members", new String[]{"{player}", "{members}", "{land}"}, new String[]{LandsLogger.getPlugin().getNameCache().getName(uuid), String.valueOf(holder.getParent().getMaxMembers()), holder.getParent().getColorName()});
                return CompletableFuture.completedFuture(TrustResult.FAILURE_MAX_MEMBERS);
            }

            // The war check applies only to players not yet trusted on the parent land. A land at
            // war blocks new members unless the sender has lands.bypass.war.trust, but existing
            // members can still be added to areas.
            if (!holder.getParent().isTrusted(uuid)) {
                ClaimedLand claimedLand = holder.getParent();

                WarState state = claimedLand.getWarState();

                if (state != null && !landPlayer.checkPermission("lands.bypass.war.trust")) {
                    if (notify)
                        landPlayer.sendMessage("war", new String[]{"{object}", "{enemy}"}, new String[]{claimedLand.getColorName(), state.getEnemy(claimedLand).getWarName(landPlayer)});
                    return CompletableFuture.completedFuture(TrustResult.FAILURE_WAR);
                }
            }
        }

        // The ban check runs even under bypass. The suggested unban command adds the area name
        // only when the holder is an area.
        if (holder.isBanned(uuid)) {
            if (notify) {
                String playerName = LandsLogger.getPlugin().getNameCache().getName(uuid);
                landPlayer.sendMessage("trust." + (land ? "land" : "area") + ".banned", new String[]{"{player}", "{land}", "{area}", "{cmd}"}, new String[]{
                        playerName, holder.getParent().getColorName(), holder.getSettings().getColorName(), "lands unban " + playerName + (land ? "" : " " + holder.getName())
                });
            }
            return CompletableFuture.completedFuture(TrustResult.FAILURE_BANNED);
        } else {
            // mode was reassigned above, so an effectively final copy is needed for capture in the
            // lambdas below.
            final TrustMode finalMode = mode;
            // Every remaining check needs the target's stored player data, which is loaded
            // asynchronously; the rest of the flow runs once that load completes.
            return Lands.getPlugin().getDatabase().getPlayerAsync(uuid).thenCompose(targetPlayer -> {
                ClaimedLand claimedLand = holder.getParent();

                // Starts as an already-true future, so with bypass, or when the target owns this
                // land, the land-limit check is skipped entirely.
                CompletableFuture<Boolean> future = CompletableFuture.completedFuture(true);
                if (!bypass) {
                    // Unless land.invite.invite-owner is true, a target who owns some other land
                    // is refused. The owner of this same land is excluded from this check.
                    if (!claimedLand.isOwner(targetPlayer.getUID()) && !LandsConfig.getInstance().getBoolean("land.invite.invite-owner")) {
                        ClaimedLand owningLandOrNull = targetPlayer.getOwningLandOrNull();
                        if (owningLandOrNull != null) {
                            if (notify)
                                landPlayer.sendMessage("trust.own-land", new String[]{"{land}", "{player}"}, new String[]{owningLandOrNull.getColorName(), LandsLogger.getPlugin().getNameCache().getName(uuid)});
                            return CompletableFuture.completedFuture(TrustResult.FAILURE_OWN_LAND);
                        }
                    }

                    if (!claimedLand.isOwner(targetPlayer.getUID())) {
                        // An offline target with no MAX_LANDS limit stored is refused when
                        // permission limits cannot be resolved for offline players.
                        if (Bukkit.getPlayer(uuid) == null && (!targetPlayer.hasLimitSet(LandPlayerBase.LandLimit.MAX_LANDS)) && !LandsLogger.getPlugin().getPermissionLimits().supportsOffline()) {
                            if (notify)
                                landPlayer.sendMessage("general.input.offline", new String[]{"{input}"}, new String[]{LandsLogger.getPlugin().getNameCache().getName(uuid)});
                            return CompletableFuture.completedFuture(TrustResult.FAILURE_OFFLINE);
                        }

                        // Fails when the target's count of lands they don't own has already
                        // reached their limit. For example, a limit of 3 with 3 such lands gives 3
                        // >= 3, so the result is false. A failed limit lookup is logged and also
                        // yields false, but sends no message.
                        future = targetPlayer.getLandLimitAsync(LandPlayerBase.LandLimit.MAX_LANDS).thenApply(integer -> {
                            if (targetPlayer.countUnownedLands() >= integer) {
                                if (notify)
                                    landPlayer.sendMessage("trust.max", new String[]{"{max}", "{player}"}, new String[]{String.valueOf(integer), LandsLogger.getPlugin().getNameCache().getName(uuid)});
                                return false;
                            }
                            return true;
                        }).exceptionally(e -> {
                            LandsLogger.logError("Failed to check max lands for player.", e);
                            return false;
                        });
                    }
                }

                // false becomes FAILURE_PLAYER_MAX_LANDS here. Any message about it was already
                // sent inside the limit check.
                return future.thenApply(aBoolean -> {
                    if (!aBoolean) return TrustResult.FAILURE_PLAYER_MAX_LANDS;
                    UUID senderUid = landPlayer.getUID();

                    // Set to 1 only when a direct trust makes the target a new member of the
                    // parent land. It decides which save path runs at the end.
                    int added = 0;

                    boolean invite = finalMode.isInvite();

                    TrustResult result;

                    if (invite) {
                        //CHECK ALREADY INVITED
                        AbstractInvite invite0 = holder.getMember(uuid);
                        if (invite0 instanceof TrustInviteImpl) {
                            TrustInviteImpl trustInvite = (TrustInviteImpl) invite0;

                            //player is already invited, but area and land invite is not the same.
                            //this is fine. we don't want to print an error message.
                            if ((land && trustInvite.isWholeLand()) || (!land && !trustInvite.isWholeLand())) {
                                if (notify)
                                    landPlayer.sendMessage("trust." + (land ? "land" : "area") + ".invited", new String[]{"{player}", "{area}", "{land}", "{time}"},
                                            new String[]{LandsLogger.getPlugin().getNameCache().getName(uuid), holder.getColorName(), claimedLand.getColorName(),
                                                    TimeFormatter.format(landPlayer, TimeFormatter.elapsedSince(invite0.getTime()))});
                                return TrustResult.FAILURE_ALREADY_INVITED;
                            }
                        }

                        //CHECK IF PLAYER HAS FLAG TO RECEIVE INVITES.
                        if (!targetPlayer.hasFlag(Flags.RECEIVE_INVITES)) {
                            if (notify)
                                landPlayer.sendMessage("trust.flag", new String[]{"{player}", "{cmd}"}, new String[]{LandsLogger.getPlugin().getNameCache().getName(uuid), "lands menu personal-settings"});
                            return TrustResult.FAILURE_PLAYER_FLAG_RECEIVE_INVITES;
                        }

                        if (invite0 != null) {
                            //deny existing invite if available.
                            invite0.deny();
                        }

                        // A true return from callEvent means a listener cancelled the invite. This
                        // check runs after any earlier invite has already been denied. Land-wide
                        // invites pass a null area.
                        if (EventManager.callEvent(new LandInvitePlayerEvent(holder.getParent(), land ? null : (Area) holder, senderUid, uuid))) {
                            return TrustResult.FAILURE_PLUGIN;
                        }

                        //create invite
                        targetPlayer.addInvite(new TrustInviteImpl(holder, senderUid, uuid, land), true, true);

                        //send messages
                        if (targetPlayer.isOnline() && notify) {
                            // The target's message includes accept, deny and invites commands
                            // built from this prefix, plus the estimated tax they would pay.
                            String prefix = "lands ";
                            targetPlayer.sendMessage("trust." + (land ? "land" : "area") + ".target", new String[]{"{player}", "{land}", "{area}", "{tax}", "{cmd_accept}", "{cmd_deny}", "{cmd_invites}"},
                                    new String[]{LandsLogger.getPlugin().getNameCache().getName(senderUid), claimedLand.getColorName(), holder.getColorName(), NumberFormatter.format(holder.getEstimatedTaxRevenue(uuid, true, false)),
                                            prefix + "accept " + claimedLand.getCMDName(), prefix + "deny " + claimedLand.getCMDName(), prefix + "invites"});
                        }

                        if (notify)
                            landPlayer.sendMessage("trust." + (land ? "land" : "area") + ".success", new String[]{"{player}", "{land}", "{area}"},
                                    new String[]{LandsLogger.getPlugin().getNameCache().getName(uuid), claimedLand.getColorName(), holder.getColorName()});
                        result = TrustResult.SUCCESS_INVITED;
                    } else {
                        // TEST mode skips the event, the trust itself, the broadcast and the
                        // saves, yet still returns SUCCESS_TRUSTED, so the result only says
                        // whether all checks passed.
                        if (finalMode != TrustMode.TEST) {
                            if (EventManager.callEvent(new LandTrustPlayerEvent(holder.getParent(), land ? null : (Area) holder, senderUid, uuid))) {
                                return TrustResult.FAILURE_PLUGIN;
                            }

                            // Sent whatever the value of notify, whenever bypass turned a
                            // requested invite into a direct trust.
                            if (initialMode == TrustMode.INVITE) {
                                landPlayer.sendMessage("trust.server-admin", new String[]{"{permission}"}, new String[]{"lands.admin.land_edit"});
                            }

                            // Trusting a player into an area when they are already trusted on the
                            // parent land gives 0 here, so the land is not recalculated.
                            added = holder.getParent().isTrusted(uuid) ? 0 : 1;
                            // A whole-land trust goes through the parent land together with the
                            // sender's Player object; an area trust only updates that area.
                            if (land) {
                                ClaimedLand claimedLandArea = holder.getParent();
                                claimedLandArea.trustInternal(uuid, landPlayer.getPlayer());
                            } else {
                                holder.trustPlayer(uuid);
                            }

                            String[] keys = new String[]{"{area}", "{land}", "{player}"};
                            String[] values = new String[]{holder.getColorName(), claimedLand.getColorName(), LandsLogger.getPlugin().getNameCache().getName(targetPlayer.getUID())};
                            // Every online player of the land receives the accept broadcast, with
                            // the area, the land and the trusted player's name filled in.
                            claimedLand.getOnlineLandPlayers().forEach(onlinePlayer -> onlinePlayer.sendMessage("accept." + (land ? "land" : "area") + ".broadcast", keys, values));
                        }

                        result = TrustResult.SUCCESS_TRUSTED;
                    }

                    // Applies to both the invite path and the direct-trust path; only TEST skips
                    // it.
                    if (finalMode != TrustMode.TEST) {
                        if (notify) {
                            Player playerOnline = targetPlayer.getPlayer();
                            if (playerOnline != null)
                                Lands.getPlugin().getConfiguration().runAction(playerOnline, playerOnline.getLocation(), "notification");

                            playerOnline = landPlayer.getPlayer();
                            if (playerOnline != null) {
                                Lands.getPlugin().getConfiguration().runAction(playerOnline, playerOnline.getLocation(), "invite.sent");
                            }
                        }

                        // A new land member triggers a recalculation and publish of the parent
                        // land, and otherwise only the holder is saved; the target is saved in
                        // both cases. These futures are not awaited, so the result is returned
                        // before the saves finish.
                        if (added != 0)
                            holder.getParent().calculateAndPublish().thenCompose(unused -> targetPlayer.saveAndPublishToRedis());
                        else
                            holder.saveAndPublishToRedis().thenCompose(unused -> targetPlayer.saveAndPublishToRedis());
                    }

                    return result;
                });
            });
        }
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        // Uses the database reference inherited from the command base class.
        LandPlayerBase landPlayer = database.getSenderPlayer(sender);
        PlayerArgument arg;
        try {
            // An unparsable player argument ends the command with false, before any action is
            // started.
            arg = (PlayerArgument) parseArgument(sender, args, 0);
        } catch (InvalidInputException e) {
            return false;
        }
        LandHolder holder = getTargetArea(landPlayer, args, Flags.PLAYER_TRUST);
        if (holder == null) return false;
        // The action must start before trust runs; a failed start ends the command with no trust
        // attempt.
        if (landPlayer.tryStartAction(ActionType.PLAYER_TRUST).failed(landPlayer)) return false;

        // handle runs whether the future completes normally or exceptionally, so setCurrentAction
        // always runs once the trust chain finishes.
        trust(landPlayer, arg.getUuid(), holder).handle((result, throwable) -> {
            if (throwable != null)
                LandsLogger.logError("Failed to trust", throwable);
            landPlayer.setCurrentAction(ActionType.PLAYER_TRUST);
            return null;
        });
        // Returns as soon as the asynchronous chain is scheduled, and the TrustResult itself is
        // discarded.
        return true;
    }

    /**
     * Only INVITE counts as an invite, so TRUST and MEMBERSHIP_REQUEST_AUTO_ACCEPT both trust
     * directly, and TEST runs every check without changing anything.
     */
    public enum TrustMode {
        TRUST, INVITE, TEST, MEMBERSHIP_REQUEST_AUTO_ACCEPT;

        public boolean isInvite() {
            return this == INVITE;
        }
    }
}
