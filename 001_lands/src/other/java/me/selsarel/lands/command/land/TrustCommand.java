/*
 * Handles the trust subcommand and the static trust routine behind it, which either invites a
 * player to a land or sub-area or trusts them directly. trust first runs synchronous checks: valid
 * target, the sender's PLAYER_TRUST role flag, already trusted, ban, and for non-admins the member
 * cap and war. Each of these returns an already completed failure future. It then loads the target
 * asynchronously and continues inside thenApply with the target's own land limits, the invite or
 * trust step, events, messages, sounds and saving. TrustMode chooses between an invite, a direct
 * trust and a TEST dry run, and admins always take the direct-trust branch.
 */
package me.selsarel.lands.command.land;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import me.selsarel.lands.command.base.flag.FlaggedSubCommand;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.Lands;
import me.selsarel.lands.invite.BaseInvite;
import me.selsarel.lands.invite.LandTrustInvite;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandAreaImpl;
import me.selsarel.lands.area.LandData;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.visualization.BorderVisualization;
import me.selsarel.lands.util.LandsLog;
import me.selsarel.lands.util.command.base.argument.CLaimFlag;
import me.selsarel.lands.util.format.NumberUtil;
import me.selsarel.lands.util.helper.EventUtil;
import me.selsarel.lands.util.helper.TimeUtil;
import me.selsarel.lands.player.PlayerInfo;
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

public class TrustCommand extends FlaggedSubCommand {

    public TrustCommand() {
        // Built with the PLAYER_TRUST flag and a PLAYER argument, which execute reads as a
        // PlayerInfo at index 0.
        super("trust", true, Flags.PLAYER_TRUST, CLaimFlag.PLAYER);
    }

    /**
     * Uses the configured default mode and always sends messages.
     */
    public static CompletableFuture<TrustResult> trust(@NotNull PlayerLandData player, @NotNull final UUID uuid, final LandData landData) {
        return trust(player, uuid, landData, null, true);
    }

    public static CompletableFuture<TrustResult> trust(@NotNull PlayerLandData player, @NotNull final UUID uuid, final LandData landData, @Nullable TrustMode trustMode, final boolean message) {
        Objects.requireNonNull(player, "player can't be null");
        // With no explicit mode, land.invite.enabled picks INVITE when true and TRUST when false,
        // so TEST is only reached when a caller passes it.
        if (trustMode == null) {
            trustMode = LandsConfig.getInstance().getBoolean("land.invite.enabled")
                    ? TrustMode.INVITE : TrustMode.TRUST;
        }

        LandsLog.debug("Trust", "Attempting to trust " + player.toString() + " to " + landData.toString() + ". Mode: " + trustMode.toString());
        // Any refusal from isValidTarget is returned as FAILURE_SELF.
        if (!isValidTarget(player, uuid, Flags.PLAYER_TRUST, message)) {
            LandsLog.debug("Trust", "Not allowed to trust themselves.");
            return CompletableFuture.completedFuture(TrustResult.FAILURE_SELF);
        }

        LandsLog.debug("Trust", "0");
        // checkRoleFlag receives the same message switch, so failure feedback follows the caller's
        // choice.
        if (!landData.checkRoleFlag(player, Flags.PLAYER_TRUST, message)) {
            LandsLog.debug("Trust", "Not allowed to trust anybody.");
            // When the failing target is a LandAreaImpl, a BorderVisualization is created for the
            // sender over that area before FAILURE_ACCESS is returned.
            if (landData instanceof LandAreaImpl) {
                new BorderVisualization(player, (LandAreaImpl) landData);
            }

            return CompletableFuture.completedFuture(TrustResult.FAILURE_ACCESS);
        }

        // Senders who can edit any land skip the member cap, war and target land-limit checks, and
        // they never take the invite path.
        final boolean admin = player.canEditAnyLand();
        LandsLog.debug("Trust", "1");

        // True for a whole ClaimedLand and false for a sub-area. It picks the land or area message
        // keys and the invite scope, and it decides whether events get a null area.
        final boolean whole = landData instanceof ClaimedLand;
        if (landData.isTrusted(uuid)) {
            // Already trusted.
            LandsLog.debug("Trust", "Already trusted.");

            if (message) {
                player.sendMessage(
                        "trust." + (whole ? "land" : "area") + ".trusted",
                        new String[]{"{player}", "{area}", "{land}"},
                        new String[]{LandsLog.getInstance().getNameCache().getName(uuid), landData.getColorName(), landData.getClaimedLand().getColorName()});
            }

            return CompletableFuture.completedFuture(TrustResult.FAILURE_ALREADY);
        }

        LandsLog.debug("Trust", "2");
        if (!admin) {
            // Capacity is checked on the claimed land that owns this data, even when the trust is
            // into a sub-area.
            if (!landData.getClaimedLand().canAddMember(uuid)) {
                // Max members.
                LandsLog.debug("Trust", "Max. members");

                if (message) {
                    player.sendMessage(
                            "trust.max-members",
                            new String[]{"{player}", "{members}", "{land}"},
                            new String[]{LandsLog.getInstance().getNameCache().getName(uuid), String.valueOf(landData.getClaimedLand().getMaxMembers()),
                                    landData.getClaimedLand().getColorName()}
                    );
                }
                return CompletableFuture.completedFuture(TrustResult.FAILURE_MAX_MEMBERS);
            }

            LandsLog.debug("Trust", "2.1");
            // The war check only applies to targets not yet trusted in the whole land, so adding
            // an existing land member to a sub-area is not blocked by a war. The
            // lands.bypass.war.trust permission also skips the check.
            if (!landData.getClaimedLand().isTrusted(uuid)) {
                final ClaimedLand land = landData.getClaimedLand();
                WarState warState = land.getWarState();

                // Is in active war.
                if (warState != null && !player.hasPermission("lands.bypass.war.trust")) {
                    LandsLog.debug("Trust", "Active war");

                    if (message) {
                        player.sendMessage("war", new String[]{"{object}", "{enemy}"}, new String[]{land.getColorName(), warState.getEnemy(land).getWarName()});
                    }
                    return CompletableFuture.completedFuture(TrustResult.FAILURE_WAR);
                }
            }

            LandsLog.debug("Trust", "2.2");
        }

        // Target is banned.
        LandsLog.debug("Trust", "3");
        // Bans are checked for admins as well.
        if (landData.isBanned(uuid)) {
            LandsLog.debug("Trust", "Target is banned.");

            if (message) {
                final String targetName = LandsLog.getInstance().getNameCache().getName(uuid);
                // The suggested command is lands unban plus the target name, with the area name
                // appended only for a sub-area.
                player.sendMessage(
                        "trust." + (whole ? "land" : "area") + ".banned",
                        new String[]{"{player}", "{land}", "{area}", "{cmd}"},
                        new String[]{targetName, landData.getClaimedLand().getColorName(), landData.getAreaData().getColorName(), "lands unban " + targetName + (whole ? "" : " " + landData.getName())}
                );
            }

            return CompletableFuture.completedFuture(TrustResult.FAILURE_BANNED);
        }

        LandsLog.debug("Trust", "4");
        // Copied into an effectively final local because trustMode is reassigned above and the
        // lambda below must capture it.
        final TrustMode finalMode = trustMode;
        // Everything after this runs once the target's data has loaded. Exceptions from the load
        // or from the lambda itself are turned into FAILURE_PLUGIN by the exceptionally handler at
        // the end.
        return Lands.getPlugin().getDatabase().loadPlayer(uuid).thenApply(target -> {
            final ClaimedLand land = landData.getClaimedLand();
            LandsLog.debug("Trust", "5");

            if (!admin) {
                LandsLog.debug("Trust", "6");

                // Refuses a target who is not yet in this land but has a main land of their own,
                // unless land.invite.invite-owner is enabled.
                if (!target.containsLand(land) && !LandsConfig.getInstance().getBoolean("land.invite.invite-owner")) {
                    // Unable to invite/trust land owners own main land. unless option is enabled.
                    LandsLog.debug("Trust", "Invite owner option");
                    ClaimedLand mainLand = target.getMainLand();

                    if (mainLand != null) {
                        if (message) {
                            player.sendMessage("trust.own-land", new String[]{"{land}", "{player}"}, new String[]{mainLand.getColorName(), LandsLog.getInstance().getNameCache().getName(uuid)});
                        }

                        return TrustResult.FAILURE_OWN_LAND;
                    }
                }

                LandsLog.debug("Trust", "7");

                // Stays null when the target already belongs to this land, and in that case the
                // land-limit check is skipped.
                CompletableFuture<Boolean> maxFuture = null;
                // Check if target has max allowed lands already.
                if (!target.containsLand(land)) {
                    LandsLog.debug("Trust", "8");
                    // For an offline target, the limit lookup goes ahead only if hasLimit(1) is
                    // true or LuckPerms is enabled. Otherwise the result is FAILURE_OFFLINE.
                    if (Bukkit.getPlayer(uuid) == null && !target.hasLimit(1) && !LandsLog.getInstance().getIntegrations().isLuckPermsEnabled()) {
                        LandsLog.debug("Trust", "Target offline and Luckperms not installed for max lands lookup.");

                        if (message) {
                            player.sendMessage("input.offline", new String[]{"{input}"}, new String[]{LandsLog.getInstance().getNameCache().getName(uuid)});
                        }
                        return TrustResult.FAILURE_OFFLINE;
                    }

                    LandsLog.debug("Trust", "9");
                    maxFuture = target.getLandLimitAsync(1, "lands.lands").thenApply(max -> {
                        LandsLog.debug("Trust", "10");
                        // Example: with a limit of 3 and 3 untrusted lands counted, 3 >= 3 so the
                        // target is refused. With 2 lands counted, the check passes.
                        if (target.countUntrustedLands() >= max) {
                            LandsLog.debug("Trust", "Reached max land");

                            if (message) {
                                player.sendMessage("trust.max", new String[]{"{max}", "{player}"}, new String[]{String.valueOf(max), LandsLog.getInstance().getNameCache().getName(uuid)});
                            }

                            return false;
                        }

                        LandsLog.debug("Trust", "11");
                        return true;
                    }).exceptionally(error -> {
                        LandsLog.error("Failed to check max lands for player.", error);
                        return false;
                    });
                }

                LandsLog.debug("Trust", "12");
                try {
                    // get blocks until the limit future completes, and a false result maps to
                    // FAILURE_PLAYER_MAX_LANDS.
                    if (maxFuture != null && !maxFuture.get()) {
                        LandsLog.debug("Trust", "Max lands reached.");
                        return TrustResult.FAILURE_PLAYER_MAX_LANDS;
                    }
                } catch (InterruptedException | ExecutionException e) {
                    LandsLog.error("Failed to check max lands for player.", e);
                }
            }

            LandsLog.debug("Trust", "13");
            final UUID senderUID = player.getUID();
            final TrustResult result;

            // Invites are only created in INVITE mode for non-admins. Every other combination,
            // including TEST, goes to the direct-trust branch.
            if (finalMode == TrustMode.INVITE && !admin) {
                LandsLog.debug("Trust", "14");

                BaseInvite invitation = landData.findInvite(uuid);
                if (invitation instanceof LandTrustInvite) {
                    LandTrustInvite trustInvite = (LandTrustInvite) invitation;

                    // check if already invited for that type.
                    if ((whole && trustInvite.isWholeLand()) || (!whole && !trustInvite.isWholeLand())) {
                        LandsLog.debug("Trust", "Already invited.");

                        if (message) {
                            player.sendMessage("trust." + (whole ? "land" : "area") + ".invited",
                                    new String[]{"{player}", "{area}", "{land}", "{time}"},
                                    new String[]{LandsLog.getInstance().getNameCache().getName(uuid), landData.getColorName(), land.getColorName(), TimeUtil.format(player, TimeUtil.getDuration(invitation.getTime()))}
                            );
                        }

                        return TrustResult.FAILURE_ALREADY_INVITED;
                    }
                }

                LandsLog.debug("Trust", "15");

                // The target's own RECEIVE_INVITES flag is consulted only on the invite path.
                // Direct trust ignores it.
                if (!target.hasFlag(Flags.RECEIVE_INVITES)) {
                    LandsLog.debug("Trust", "Target disabled receiving invites.");

                    if (message) {
                        player.sendMessage(
                                "trust.flag", new String[]{"{player}", "{cmd}"},
                                new String[]{LandsLog.getInstance().getNameCache().getName(uuid), "lands menu personal-settings"}
                        );
                    }

                    return TrustResult.FAILURE_PLAYER_FLAG_RECEIVE_INVITES;
                }

                LandsLog.debug("Trust", "16");

                // Any remaining earlier invite, such as one of the other scope, is denied before
                // the new one is added.
                if (invitation != null) {
                    invitation.deny();
                }

                LandsLog.debug("Trust", "17");

                // Calls the event; true if it was cancelled.
                if (EventUtil.isCancelled(new LandInvitePlayerEvent(landData.getClaimedLand(), whole ? null : (Area) landData, senderUID, uuid))) {
                    return TrustResult.FAILURE_PLUGIN;
                }

                LandsLog.debug("Trust", "18");
                target.addInvite(new LandTrustInvite(landData, senderUID, uuid, whole));

                // The target is only messaged when online and when messages are enabled. The
                // sender's confirmation below does not depend on the target being online.
                if (target.isOnline()) {
                    if (message) {
                        // The accept and deny commands are built from this prefix plus the land's
                        // command name.
                        String cmd = "lands ";

                        target.sendMessage(
                                "trust." + (whole ? "land" : "area") + ".target",
                                new String[]{"{player}", "{land}", "{area}", "{tax}", "{cmd_accept}", "{cmd_deny}", "{cmd_invites}"},
                                new String[]{LandsLog.getInstance().getNameCache().getName(senderUID), land.getColorName(), landData.getColorName(), NumberUtil.formatMoney(landData.getEstimatedTaxRevenue(uuid, true, false)),
                                        cmd + "accept " + land.getCMDName(),
                                        cmd + "deny " + land.getCMDName(),
                                        cmd + "invites"}
                        );
                    }
                }

                LandsLog.debug("Trust", "19");
                if (message) {
                    player.sendMessage("trust." + (whole ? "land" : "area") + ".success", new String[]{"{player}", "{land}", "{area}"}, new String[]{LandsLog.getInstance().getNameCache().getName(uuid), land.getColorName(), landData.getColorName()});
                }

                LandsLog.debug("Trust", "Successfully invited.");
                result = TrustResult.SUCCESS_INVITED;
            } else {
                LandsLog.debug("Trust", "20");

                // if dry run then set success and don't do anything.
                if (finalMode != TrustMode.TEST) {
                    if (EventUtil.isCancelled(new LandTrustPlayerEvent(landData.getClaimedLand(), whole ? null : (Area) landData, senderUID, uuid))) {
                        return TrustResult.FAILURE_PLUGIN;
                    }

                    // The trust is applied only after the event was not cancelled.
                    landData.trustPlayer(uuid);

                    final String[] placeholders = new String[]{"{area}", "{land}", "{player}"};
                    final String[] values = new String[]{
                            landData.getColorName(),
                            land.getColorName(),
                            LandsLog.getInstance().getNameCache().getName(target.getUID())
                    };

                    // Every online player of the owning land gets the broadcast, with the area
                    // name, land name and target name filled in.
                    land.getOnlineLandPlayers().forEach(p -> p.sendMessage("accept." + (whole ? "land" : "area") + ".broadcast", placeholders, values));
                }

                LandsLog.debug("Trust", "Not allowed to trust trusted.");
                result = TrustResult.SUCCESS_TRUSTED;
            }

            LandsLog.debug("Trust", "21");
            // Sounds and the save of the target are also skipped in TEST mode.
            if (finalMode != TrustMode.TEST) {
                // play sounds
                if (message) {
                    // Each sound plays only for whichever of the target and the sender is online.
                    Player targetPlayer = target.getPlayer();
                    if (targetPlayer != null) {
                        Lands.getPlugin().getConfiguration().playSound(targetPlayer, targetPlayer.getLocation(), "notification");
                    }
                    @Nullable Player senderPlayer = player.getPlayer();
                    if (senderPlayer != null) {
                        Lands.getPlugin().getConfiguration().playSound(senderPlayer, senderPlayer.getLocation(), "invite.sent");
                    }
                }

                // Saves the target after both an invite and a trust, since the invite path adds to
                // the target's data.
                target.save();
            }

            LandsLog.debug("Trust", "Result: " + result.toString());
            return result;
        }).exceptionally(er -> {
            LandsLog.error("Failed to get player from database", er);
            return TrustResult.FAILURE_PLUGIN;
        });
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] arguments) {
        LandsLog.debug("Trust", "Trust command");
        // player which sends the command to trust.
        final PlayerLandData player = CommandHelper.getPlayerData(sender);
        final PlayerInfo target;

        try {
            target = (PlayerInfo) getArgument(sender, arguments, 0);
        } catch (InvalidInputException ex) {
            return false;
        }

        // Resolves which land or area to act on under PLAYER_TRUST, and a null result ends the
        // command with false.
        final LandData landData = getLandData(player, arguments, Flags.PLAYER_TRUST);

        if (landData == null) {
            return false;
        }

        // The result is handled asynchronously, and only a successful invite or trust marks a user
        // interaction change on the land data. The command itself returns true at once.
        trust(player, target.getUuid(), landData).thenAccept(result -> {
            if (result == TrustResult.SUCCESS_TRUSTED || result == TrustResult.SUCCESS_INVITED) {
                landData.setUserInteractionChange();
            }
        });

        return true;
    }

    /**
     * Selects what trust does after its checks. TRUST trusts directly, and INVITE sends an invite
     * for non-admins. TEST runs the shared checks without trusting, broadcasting, playing sounds
     * or saving.
     */
    public enum TrustMode {
        TRUST,
        INVITE,
        // test for any issues.
        TEST
    }
}
