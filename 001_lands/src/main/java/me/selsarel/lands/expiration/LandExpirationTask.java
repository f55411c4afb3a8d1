/*
 * Collects, at a fixed period, the land members and owners whose inactivity has passed a
 * configured limit, and returns them as an ExpirationBatch of deferred actions plus a final
 * callback. The member and owner passes queue untrust, owner-change and deletion actions that run
 * only when the batch is executed. Lands without claims are deleted immediately during collection
 * instead. A single trustedIn map is shared by the passes, the queued actions and the final
 * callback: countTrusts fills it before any change, releasePlayer adjusts it as actions finish,
 * and the callback unloads players whose count has dropped below one.
 */
package me.selsarel.lands.expiration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.LandOwnerChangeEvent;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.data.model.membership.MemberRole;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.data.model.role.RoleImpl;
import me.selsarel.lands.expiration.ExpirationAction;
import me.selsarel.lands.expiration.ExpirationBatch;
import me.selsarel.lands.utils.LandsLog;
import me.selsarel.lands.utils.expiration.entry.EntryFactory;
import me.selsarel.lands.utils.expiration.entry.ExpirationEntry;
import me.selsarel.lands.utils.runtime.AsyncExecutors;
import me.selsarel.lands.utils.runtime.LandDataAccess;
import me.selsarel.lands.utils.tools.EventBus;
import me.selsarel.lands.utils.tools.TimeUtil;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.Nullable;

/**
 * Expiration task for land memberships and ownerships, driven by the period given to the
 * ExpirationTask constructor.
 */
public class LandExpirationTask extends ExpirationTask {

    /**
     * The period is in milliseconds: 21,600,000 ms is 6 hours. start() runs inside the
     * constructor, so creating an instance is enough to begin the schedule.
     */
    public LandExpirationTask() {
        super(21_600_000L); // 6 hrs
        start();
    }

    /**
     * Debug output with an "[Expiration]" prefix so these checks can be picked out of the log.
     */
    private static void logLandExpiration(String msg) {
        LandsLog.debug("[Expiration] " + msg);
    }

    /**
     * Everything is read when collect() is called: the lands collection, the trustedIn map and the
     * actions list are captured by the lambdas below. The batch's actions therefore act on the
     * lands as they were found here.
     */
    @Override
    public CompletableFuture<ExpirationBatch> collect() {
        AbstractLandsStorage storage = Lands.getPlugin().getDatabase();
        Collection<ClaimedLand> lands = storage.getLands();
        Map<UUID, Integer> trustedIn = new HashMap<>();
        List<ExpirationAction> actions = new ArrayList<>();
        LandsConfig config = LandsConfig.getInstance();
        // Inverted flag: true when "delete-invalid" is off. In that case a last logout of 0 is
        // treated as unknown and skipped rather than treated as expired.
        boolean ignoreDeletionTime = !config.getBoolean("land.expiration.delete-invalid");
        LandDataAccess landData = LandsLog.getPlugin().getLandData();

        // The bypass-permission lookup is asynchronous, so all of the collection runs in thenApply
        // once the set of exempt UUIDs arrives. Those players are never untrusted, and lands they
        // own are never touched by owner expiration.
        return LandsLog.getPlugin().getPermissionManager().getPlayersWithPermission("lands.bypass.expiration")
                .thenApply(ignore -> {
                    // This filtered list is also handed to the batch, so the final unload callback
                    // only considers non-exempt players.
                    Collection<UUID> uuids = storage.getPlayerUuids()
                            .stream()
                            .filter(uuid -> !ignore.contains(uuid))
                            .collect(Collectors.toList());

                    if (LandsConfig.memberExpiration.isEnabled()) {
                        for (UUID uuid : uuids) {
                            try {
                                // A null entry means no expiration rule applies to this player's
                                // playtime, so the player is left alone.
                                ExpirationEntry entry = findEntry(uuid, LandsConfig.memberExpiration);

                                if (entry == null) {
                                    continue;
                                }

                                // an invalid last logout (0) is skipped if playerdata deletion correction is disabled
                                long lastLogout = LandsLog.getPlugin().getLandData().getPlayerData(uuid).getLastLogout(false);
                                // A zero last logout counts as expired unless ignoreDeletionTime
                                // is set. Otherwise the entry decides from the elapsed time
                                // since the logout.
                                if (lastLogout == 0 ? ignoreDeletionTime : !entry.isExpired(TimeUtil.elapsed(lastLogout))) {
                                    continue;
                                }

                                // Memberships are counted once per expired player, before any
                                // untrust action is queued, so the later releasePlayer calls have
                                // a count to work from.
                                countTrusts(trustedIn, uuid);

                                // iterate through all lands to look for
                                // playerUUID uuid trusts.

                                for (ClaimedLand land : lands) {
                                    MemberRole role = land.getRoleOf(uuid);

                                    // Only real members are untrusted here. Owners are handled by
                                    // the owner pass below, and visitors have no trust to remove.
                                    if (role.isVisitor() || role.isOwner()) {
                                        continue;
                                    }

                                    // The limit text is only used in the action's description.
                                    String playtimeLim = TimeUtil.format(null, entry.offlineLimit);

                                    String playerName = landData.getPlayerName(uuid);

                                    // the player was offline for longer than the offline limit,
                                    // thus removing the player's trust from this land
                                    actions.add(new ExpirationAction(ExpirationAction.Reason.MEMBER_UNTRUST, "Untrusting player from land " + land.getColorName() + ": " + playerName + " (UUID: " + uuid.toString() + ").", "Offline longer than: " + playtimeLim) {

                                        // One action is queued per land, so a player trusted in
                                        // three lands gets three actions. Each action untrusts the
                                        // player and then calls releasePlayer once, on the async
                                        // executor.
                                        @Override
                                        public CompletableFuture<Void> performAction() {
                                            return CompletableFuture.runAsync(() -> {
                                                land.untrustPlayer(uuid);
                                                releasePlayer(trustedIn, uuid);
                                            }, AsyncExecutors.getAsyncExecutor());
                                        }
                                    });
                                }
                            } catch (Throwable thw) {
                                // A failure for one player is reported and the loop continues with
                                // the next UUID.
                                handleError(thw, "Failed check if player is inactive. Player: " + uuid);
                            }
                        }
                    }

                    if (LandsConfig.ownerExpiration.isEnabled()) {
                        // When replace-owner is set, an expired owner's land is first offered to a
                        // member. It is deleted only if no member qualifies.
                        boolean replaceOwner = config.getBoolean("land.expiration.replace-owner");

                        for (ClaimedLand land : lands) {
                            logLandExpiration("Checking land: " + land.toString());

                            UUID ownerUID = land.getOwnerUID();

                            if (ignore.contains(ownerUID)) {
                                // ignore this player
                                logLandExpiration("Ignore. Expiration ignore active for owner.");
                                continue;
                            }

                            long lastLogout = LandsLog.getPlugin().getLandData().getPlayerData(ownerUID).getLastLogout(false);
                            LandsLog.debug("Owner last logout: " + TimeUtil.format(null, TimeUtil.elapsed(lastLogout)) + " ago");

                            // A zero logout is only logged when deletion correction is enabled.
                            // Collection then goes on with the entry check below.
                            if (lastLogout == 0) {
                                logLandExpiration("Owner invalid last logout (0).");

                                if (ignoreDeletionTime) {
                                    logLandExpiration("Ignore. Playerdata deletion correction disabled.");
                                    // not allow playerdata deletion
                                    continue;
                                }
                            }

                            ExpirationEntry entry = findEntry(ownerUID, LandsConfig.ownerExpiration);

                            if (entry == null) {
                                logLandExpiration("Ignore. No expiration entry found.");
                                continue;
                            }

                            long millis = TimeUtil.elapsed(lastLogout);
                            logLandExpiration("Offline since: " + TimeUtil.format(null, millis) + " Expiration entry: " + TimeUtil.format(null, entry.playtimeLimit) + " : " + TimeUtil.format(null, entry.offlineLimit) + " (playtime : offline)");

                            // isExpired decides from the elapsed offline time, measured against
                            // the limits chosen for this owner's playtime.
                            if (!entry.isExpired(millis)) {
                                logLandExpiration("Ignore. Not offline for long enough.");
                                continue;
                            }

                            // cache trusted lands before removing owner from land
                            countTrusts(trustedIn, ownerUID);

                            if (replaceOwner) {
                                logLandExpiration("Replace owner is active.");
                                // The search walks roles through getNextRoleOrNull(false), moving
                                // to the next role before it reads that role's members. It stops
                                // as soon as a candidate is found or no next role exists.
                                RoleImpl highest = land.getDefaultAreaRaw().getHighestRole();
                                UUID newOwner = null;

                                // loop through all roles
                                do {
                                    RoleImpl next = highest.getNextRoleOrNull(false);
                                    if (next == null) {
                                        break;
                                    }

                                    highest = next;
                                    Collection<UUID> members = highest.getMembers();

                                    if (!members.isEmpty()) {
                                        for (UUID player : members) {
                                            PlayerLandData cached = storage.getCachedPlayer(player);

                                            try {
                                                // The own-land limit comes from the cached player
                                                // data when the player is loaded, and from the
                                                // permission manager otherwise. Both calls block on
                                                // get(). Example: with a limit of 3, a member owning
                                                // 2 lands qualifies and one owning 3 is skipped.
                                                int max_allowed = cached != null ? cached.getLandLimitAsync(2, "lands.ownlands").get() : LandsLog.getPlugin().getPermissionManager().getLimitAsync(player, "lands.ownlands").get();

                                                if (storage.countLandsOf(player) < max_allowed) {
                                                    newOwner = player;
                                                    break;
                                                } else {
                                                    LandsLog.log("Expiration", "Player has too many own lands to become the owner of a new land, which owner is offline. Player: " + player.toString());
                                                }
                                            } catch (InterruptedException | ExecutionException ex) {
                                                // A failed limit lookup is logged, and the search
                                                // moves on to the next member.
                                                LandsLog.error("Failed to retrieve max own lands for: " + player.toString(), ex);
                                            }
                                        }
                                    }
                                } while (newOwner == null);

                                // A found owner gets an OWNER_DEMOTE action, and the continue
                                // keeps this land from also being queued for deletion.
                                if (newOwner != null) {
                                    // found a suitable new owner.
                                    logLandExpiration("Will set new owner: " + newOwner);

                                    // Copied to a final local so the anonymous action class can
                                    // capture it.
                                    UUID finalOwner = newOwner;
                                    actions.add(new ExpirationAction(ExpirationAction.Reason.OWNER_DEMOTE, "Setting new owner for land " + land.getColorName() + ": " + landData.getPlayerName(finalOwner) + " (UUID: " + finalOwner.toString() + ")", "The old land owner is offline longer than " + TimeUtil.format(null, entry.offlineLimit) + ".") {

                                        @Override
                                        public CompletableFuture<Void> performAction() {
                                            // The owner is replaced and the old owner untrusted
                                            // only when callEvent returns false. Either way the
                                            // returned future is already complete.
                                            if (!EventBus.callEvent(new LandOwnerChangeEvent(land, null, null, finalOwner, LandOwnerChangeEvent.Reason.UPKEEP))) {
                                                land.setOwner(finalOwner);

                                                // remove old owner from trusted players.
                                                land.untrustPlayer(ownerUID); // ownerUID = old owner
                                            }

                                            return CompletableFuture.completedFuture(null);
                                        }
                                    });

                                    continue;
                                }

                                // Falls through to the deletion action below.
                                logLandExpiration("No new owner found. Will delete land.");
                            }

                            // The owner's count is released only after a successful delete. An
                            // exception is logged and turned into a normal completion, so the
                            // batch is not failed by one land.
                            actions.add(new ExpirationAction(ExpirationAction.Reason.DELETION, "Deleting land: " + land.getColorName(), "The land owner is offline longer than " + TimeUtil.format(null, entry.offlineLimit) + ".") {

                                @Override
                                public CompletableFuture<Void> performAction() {
                                    return land.delete(null, DeleteReason.INACTIVITY)
                                            .thenAcceptAsync(success -> {
                                                if (!success) {
                                                    return;
                                                }

                                                releasePlayer(trustedIn, ownerUID);
                                            }, AsyncExecutors.getAsyncExecutor())
                                            .exceptionally(thw -> {
                                                LandsLog.error("Failed to delete land: " + land.toString(), thw);
                                                return null;
                                            });
                                }
                            });
                        }
                    }

                    // These deletions are started right here, not queued as actions, so they are
                    // not part of the batch's actions.
                    int noClaimsDays = config.getInt("land.expiration.no-claims");
                    if (noClaimsDays > 0) {
                        // delete lands without claims after the configured days.
                        // the land creation is used as last used.
                        lands.stream().filter(land -> !land.hasClaims()).forEach(land -> {
                            // The land's creation time stands in for its last use. Example: with
                            // no-claims set to 7, a land whose TimeUtil.toUnit value in days is 5
                            // is kept.
                            if (TimeUtil.toUnit(land.getCreationTime(), "d") < noClaimsDays) {
                                return;
                            }

                            // if the player is online, do not delete the land.
                            if (Bukkit.getPlayer(land.getOwnerUID()) == null) {
                                land.delete(null, DeleteReason.NO_CLAIMS).thenAccept(success -> {
                                    if (!success) {
                                        return;
                                    }

                                    logExpiration("Deleted land: " + land.toString() + " Reason: Land has no claims and is older than " + noClaimsDays + " day(s).");
                                }).exceptionally(thw -> {
                                    LandsLog.error("Failed to delete land: " + land.toString(), thw);
                                    return null;
                                });
                            }
                        });
                    }

                    // compute the action which will run after the confirmation popup (in case it should appear)
                    return new ExpirationBatch(actions, uuids, () -> {
                        // When both member and owner expiration are disabled, nothing has filled
                        // trustedIn yet. This branch counts each player itself and unloads only
                        // players with no memberships who have been offline for at least 30 days.
                        if (!LandsConfig.ownerExpiration.isEnabled() && !LandsConfig.memberExpiration.isEnabled()) {
                            // unload players without land memberships that are offline for at least 30 days
                            for (UUID uuid : uuids) {
                                // After counting, a missing or zero entry means the player is
                                // trusted nowhere, so they become an unload candidate.
                                countTrusts(trustedIn, uuid);
                                Integer trusts = trustedIn.get(uuid);
                                if (trusts != null && trusts > 0) {
                                    continue;
                                }

                                long lastLogout = LandsLog.getPlugin().getLandData().getPlayerData(uuid).getLastLogout(false);
                                // && binds tighter than ||, so the test is (zero logout and
                                // correction disabled) or fewer than 30 days. Example: a player
                                // last seen 10 days ago is kept.
                                if (lastLogout == 0 && ignoreDeletionTime || TimeUtil.toUnit(lastLogout, "d") < 30) {
                                    continue;
                                }

                                storage.unloadPlayerAsync(uuid);
                            }
                        } else {
                            for (UUID uuid : uuids) {
                                // Only players counted during collection are considered here, and
                                // they are unloaded once releases have brought their count below
                                // 1. Example: counted 2 and released twice, the count is 0 and the
                                // player is unloaded. A player absent from the map is never
                                // unloaded.
                                if (trustedIn.containsKey(uuid) && trustedIn.get(uuid) < 1) {
                                    // unload the player
                                    storage.unloadPlayerAsync(uuid);
                                }
                            }
                        }
                    });
                }).exceptionally(thw -> {
                    // Any error during collection is reported, and the returned future then
                    // completes with null instead of a batch.
                    handleError(thw, "Failed to collect inactive players/lands.");
                    return null;
                });
    }

    /**
     * Picks the expiration entry for a player's playtime in seconds. Playtime below 1 uses the
     * factory's no-argument create(); otherwise create(playtime) is used. The result may be null
     * when no entry matches.
     */
    @Nullable
    private ExpirationEntry findEntry(UUID uuid, EntryFactory factory) {
        long playtime = LandsLog.getPlugin().getLandData().getPlayerData(uuid).getPlaytime(TimeUnit.SECONDS);
        logLandExpiration("Playtime: " + TimeUtil.format(null, playtime));

        ExpirationEntry entry;

        if (playtime < 1) {
            entry = factory.create();
        } else {
            entry = factory.create(playtime);
        }

        return entry;
    }
}
