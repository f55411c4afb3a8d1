/*
 * Builds a batch of expiration actions for lands on the current server: untrusting inactive
 * members, handing an inactive owner's land to another member, or deleting it. collectInactive
 * first waits for the set of bypassing UUIDs and then, in that callback, runs the member check,
 * the owner check and the no-claims check in that order. Actions are deferred objects; only the
 * no-claims deletions happen during collection. The landCount map and updatedLands set are shared
 * by the actions and the bulk's final callback, so that callback gives correct results only after
 * the actions have run.
 */
package me.selsarel.lands.expiration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.expiration.entry.ExpirationEntry;
import me.selsarel.lands.core.config.expiration.Expiration;
import me.selsarel.lands.core.network.ServerFilter;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.core.services.AsyncExecutors;
import me.selsarel.lands.core.cache.NameCache;
import me.selsarel.lands.Lands;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.api.events.LandOwnerChangeEvent;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.expiration.ExpirationAction;
import me.selsarel.lands.expiration.ExpirationBulk;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.role.impl.AbstractRole;
import me.selsarel.lands.roles.TaxPayingRole;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.util.KeyValuePair;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.Nullable;

public class ExpirationTask extends PeriodicTask {

    /**
     * Passes the six-hour period to PeriodicTask and calls start() right away, so constructing the
     * task is enough to schedule it.
     */
    public ExpirationTask() {
        super(6 * 60 * 60 * 1000L); // six hours
        start();
    }

    private static void log(String message) {
        LandsLogger.info("[Expiration] " + message);
    }

    @Override
    public CompletableFuture<ExpirationBulk> collectInactive() {
        Lands plugin = Lands.getPlugin();
        LandsDataManager database = plugin.getDatabase();
        // Keeps only lands whose server name ServerFilter accepts as the current server, so each
        // server in a network expires only its own lands.
        Collection<ClaimedLand> allLands = database.getLands().stream().filter(l -> ServerFilter.isCurrentServer(l.getServerName())).collect(Collectors.toList());
        // Per-player land tally filled through countLands when a player is found expired and
        // lowered by the actions; the final callback evicts players whose tally ended below 1.
        HashMap<UUID, Integer> landCount = new HashMap<>();
        ArrayList<ExpirationAction> expirationList = new ArrayList<>();
        LandsConfig config = LandsConfig.getInstance();
        // True when delete-invalid is off; a last logout of 0 is then treated as unknown and the
        // player or owner is skipped instead of being checked.
        boolean playerDataInvalidLogout = !config.getBoolean("land.expiration.delete-invalid");
        NameCache nameCache = LandsLogger.getCore().getNameCache();
        // Lands changed by untrust or owner-change actions, saved and published once in the final
        // callback rather than per action.
        HashSet<ClaimedLand> updatedLands = new HashSet<>();
        // Everything below runs only after the bypass UUID lookup completes; the returned future
        // then yields the bulk, or null through the exceptionally handler.
        return LandsLogger.getCore().getPermissionLimits().getBypassingUuids("lands.bypass.expiration").thenApply(bypass -> {
            // Every known name entry except bypassing UUIDs; online status is not checked here,
            // and this same list drives both member expiration and the final player-data eviction.
            final Collection<KeyValuePair<UUID, String>> offlinePlayers = database.getNameEntries().stream().filter(entry -> !bypass.contains(entry.getKey())).collect(Collectors.toList());

            if (LandsConfig.memberExpiration.isEnabled()) {
                for (KeyValuePair offlinePlayerEntry : offlinePlayers) {
                    UUID player = (UUID) offlinePlayerEntry.getKey();

                    try {
                        // A failure anywhere for this player, including a null entry lookup chain,
                        // is caught below and only that player is skipped.
                        ExpirationEntry entry = getExpirationEntry(player, LandsConfig.memberExpiration);

                        if (entry != null) {
                            long lastLogout = LandsLogger.getCore().getNameCache().getOfflineData(player).getLastLogout(false);
                            // With a last logout of 0 the player is skipped only when
                            // playerDataInvalidLogout is true; otherwise the elapsed seconds since
                            // logout must satisfy entry.isExpired or the player is skipped.
                            if (lastLogout == 0 ? playerDataInvalidLogout : !entry.isExpired(TimeFormatter.elapsed(lastLogout, "s"))) {
                                continue;
                            }

                            // Counted before the land scan, so an expired player gets a landCount
                            // entry even when no land gives them a member role.
                            countLands(landCount, player);

                            // iterate lands
                            for (ClaimedLand land : allLands) {
                                TaxPayingRole landRole = land.getRole(player);
                                // Visitors hold no trust to remove and owners are left to owner
                                // expiration, so only other roles are untrusted.
                                if (landRole.isVisitorRole() || landRole.isOwnerRole()) {
                                    continue;
                                }

                                String since = TimeFormatter.format(null, entry.offlineDuration);
                                expirationList.add(new ExpirationAction(ExpirationAction.Reason.MEMBER_UNTRUST, "Untrusting player from land " + land.getColorName() + ": " + nameCache.getName(player) + " (UUID: " + player.toString() + ").", "Offline longer than: " + since) {
                                    @Override
                                    public CompletableFuture<Void> performExpiration() {
                                        // Runs on the shared async executor: untrusts, lowers the
                                        // player's tally and marks the land for saving.
                                        return CompletableFuture.runAsync(() -> {
                                            land.untrustPlayer(player);
                                            decrementCount(landCount, player);
                                            updatedLands.add(land);
                                        }, AsyncExecutors.getExecutor());
                                    }
                                });
                            }
                        }
                    } catch (Throwable exception) {
                        handleError(exception, "Failed check if player is inactive. Player: " + player);
                    }
                }
            }

            if (LandsConfig.ownerExpiration.isEnabled()) {
                // Read once for the whole owner loop.
                final boolean replaceOwner = config.getBoolean("land.expiration.replace-owner");

                for (ClaimedLand land : allLands) {
                    log("Checking land: " + land.toString());

                    final UUID owner = land.getOwnerUID();
                    if (bypass.contains(owner)) {
                        log("Ignore. Expiration ignore active for owner.");
                        continue;
                    }

                    // Despite the name this holds the owner's last-logout timestamp; 0 marks
                    // invalid player data.
                    long offline = LandsLogger.getCore().getNameCache().getOfflineData(owner).getLastLogout(false);
                    LandsLogger.info("Owner last logout: " + TimeFormatter.format(null, TimeFormatter.elapsedSince(offline)) + " ago");
                    if (offline == 0) {
                        log("Owner invalid last logout (0).");

                        // When correction is enabled, a 0 timestamp continues into the normal
                        // expiry check below.
                        if (playerDataInvalidLogout) {
                            log("Ignore. Playerdata deletion correction disabled.");
                            continue;
                        }
                    }

                    // The entry depends on the owner's playtime; null means no expiration rule
                    // applies to this owner.
                    ExpirationEntry expirationEntry = getExpirationEntry(owner, LandsConfig.ownerExpiration);
                    if (expirationEntry == null) {
                        log("Ignore. No expiration entry found.");
                        continue;
                    }

                    long offlineSince = TimeFormatter.elapsedSince(offline);
                    log("Offline since: " + TimeFormatter.format(null, offlineSince) + " Expiration entry: " + TimeFormatter.format(null, expirationEntry.offlineDuration) + " : " + TimeFormatter.format(null, expirationEntry.playtimeDuration) + " (offline : playtime)");
                    if (!expirationEntry.isExpired(offlineSince)) {
                        log("Ignore. Not offline for long enough.");
                        continue;
                    }

                    // Counted before deciding between replacement and deletion, so a tally exists
                    // either way.
                    countLands(landCount, owner);

                    if (replaceOwner) {
                        log("Replace owner is active.");
                        // select new owner
                        UUID toSet = null;
                        AbstractRole currentRole = land.defaultArea().getOwnerRole();
                        // Steps role by role via findHigherRole(false, true) until a candidate is
                        // chosen or no role is returned; roles without members are skipped.
                        while (toSet == null) {
                            currentRole = currentRole.findHigherRole(false, true);
                            if (currentRole == null) {
                                break;
                            }

                            Collection<UUID> uuids = currentRole.getMemberUuids();
                            if (uuids.isEmpty()) {
                                continue;
                            }

                            // Members of one role are tried in getMemberUuids order and the first
                            // within their own-land limit wins.
                            for (UUID uuid : uuids) {
                                // check if will exceed max own lands
                                LandPlayerBase playerBase = database.getPlayerData(uuid);

                                // check if new land count exceeds max own lands of player
                                int max;

                                try {
                                    if (playerBase != null) {
                                        // Uses loaded player data when present, otherwise the
                                        // permission-limit lookup; both block with get() inside
                                        // this callback.
                                        max = playerBase.getLandLimitAsync(LandPlayerBase.LandLimit.MAX_OWN_LANDS).get();
                                    } else {
                                        max = LandsLogger.getCore().getPermissionLimits().getLimitAsync(uuid, LandPlayerBase.LandLimit.MAX_OWN_LANDS.key).get().getValue();
                                    }

                                    // Strict comparison: with a limit of 3 a member already
                                    // counted in 3 lands is rejected, with 2 they are accepted.
                                    if (database.countMemberLands(uuid) < max) {
                                        toSet = uuid;
                                        break;
                                    } else {
                                        LandsLogger.info("Expiration", "Player has too many own lands to become the owner of a new land, which owner is offline. Player: " + uuid.toString());
                                    }
                                } catch (InterruptedException | ExecutionException exception) {
                                    // A failed limit lookup logs and moves on to the next
                                    // candidate instead of ending the search.
                                    LandsLogger.error("Failed to retrieve max own lands for: " + uuid.toString(), exception);
                                }
                            }
                        }

                        if (toSet != null) {
                            log("Will set new owner: " + toSet);
                            // Effectively final copy so the anonymous action can capture it.
                            UUID finalToSet = toSet;

                            expirationList.add(new ExpirationAction(ExpirationAction.Reason.OWNER_DEMOTE, "Setting new owner for land " + land.getColorName() + ": " + nameCache.getName(finalToSet) + " (UUID: " + finalToSet.toString() + ")", "The old land owner is offline longer than " + TimeFormatter.format(null, expirationEntry.offlineDuration) + ".") {
                                @Override
                                public CompletableFuture<Void> performExpiration() {
                                    // call event
                                    if (!EventManager.callEvent(new LandOwnerChangeEvent(land, null, null, finalToSet, LandOwnerChangeEvent.Reason.UPKEEP))) {
                                        land.setOwner(finalToSet);
                                        land.untrustPlayer(owner);
                                        updatedLands.add(land);
                                    }

                                    return CompletableFuture.completedFuture(null);
                                }
                            });

                            // Skips the deletion action, which is reached only when replacement is
                            // off or no candidate was found.
                            continue;
                        }

                        log("No new owner found. Will delete land.");
                    }

                    expirationList.add(new ExpirationAction(ExpirationAction.Reason.DELETION, "Deleting land: " + land.getColorName(), "The land owner is offline longer than " + TimeFormatter.format(null, expirationEntry.offlineDuration) + ".") {
                        @Override
                        public CompletableFuture<Void> performExpiration() {
                            // Lowers the owner's tally only when deletion reports true; errors are
                            // logged and swallowed, so the returned future completes normally.
                            return land.delete(null, DeleteReason.INACTIVITY).thenAcceptAsync(result -> {
                                if (!result) {
                                    return;
                                }

                                decrementCount(landCount, owner);
                            }, AsyncExecutors.getExecutor()).exceptionally(throwable -> {
                                LandsLogger.error("Failed to delete land: " + land.toString(), throwable);
                                return null;
                            });
                        }
                    });
                }
            }

            // should plugin delete lands which don't have any claims and their creation time is higher than given
            int noClaimsAfter = config.getInt("land.expiration.no-claims");
            // Zero or a negative value disables the no-claims check.
            if (noClaimsAfter > 0) {
                // Unlike the owner and member cases, these deletions start immediately during
                // collection and are not part of the bulk.
                allLands.stream().filter(land -> !land.hasWorldContainers()).forEach(land -> {
                    long timeSinceCreation = TimeFormatter.elapsed(land.getCreationTime(), "d");
                    // Kept if younger than the threshold or the owner is online; with no-claims 7,
                    // a land created 5 days ago survives, one created 9 days ago is deleted.
                    if (timeSinceCreation < noClaimsAfter || Bukkit.getPlayer(land.getOwnerUID()) != null) {
                        return;
                    }

                    land.delete(null, DeleteReason.NO_CLAIMS).thenAccept(result -> {
                        if (!result) {
                            return;
                        }

                        logInfo("Deleted land: " + land.toString() + " Reason: Land has no claims and is older than " + noClaimsAfter + " day(s).");
                    }).exceptionally(throwable -> {
                        LandsLogger.error("Failed to delete land: " + land.toString(), throwable);
                        return null;
                    });
                });
            }

            // The third argument is the bulk's finishing callback; it reads landCount and
            // updatedLands as the actions left them.
            return new ExpirationBulk(expirationList, offlinePlayers, () -> {
                updatedLands.forEach(ClaimedLand::saveAndPublishToRedis);

                // delete player data of inactive players:
                // with owner or member expiration enabled, only players that ended up without lands,
                // otherwise players without lands that are offline for at least 30 days.
                if (LandsConfig.ownerExpiration.isEnabled() || LandsConfig.memberExpiration.isEnabled()) {
                    for (KeyValuePair nameEntry : offlinePlayers) {
                        UUID offline = (UUID) nameEntry.getKey();

                        // Players never found expired have no tally and are never evicted in this
                        // branch.
                        if (!landCount.containsKey(offline)) {
                            continue;
                        }

                        int count = landCount.get(offline);
                        // A tally below 1 means every counted land was removed by the actions, so
                        // the player's data is evicted.
                        if (count < 1) {
                            database.evictPlayerAsync(offline);
                        }
                    }
                } else {
                    for (KeyValuePair nameEntry : offlinePlayers) {
                        UUID offline = (UUID) nameEntry.getKey();

                        // In this branch nothing filled landCount earlier, so each player's tally
                        // is computed fresh here.
                        countLands(landCount, offline);
                        if (landCount.get(offline) > 0) {
                            continue;
                        }

                        long offlineSince = LandsLogger.getCore().getNameCache().getOfflineData(offline).getLastLogout(false);
                        // A player last seen 10 days ago is skipped; one seen 45 days ago with no
                        // lands is evicted.
                        if ((offlineSince == 0 && playerDataInvalidLogout) || TimeFormatter.elapsed(offlineSince, "d") < 30) {
                            // skip invalid last logouts unless correction is enabled,
                            // and players offline for less than 30 days
                            continue;
                        }

                        database.evictPlayerAsync(offline);
                    }
                }
            });
        }).exceptionally(throwable -> {
            // Any failure in the collection callback is reported and the future yields null
            // instead of a bulk.
            handleError(throwable, "Failed to collect inactive players/lands.");
            return null;
        });
    }

    @Nullable
    private ExpirationEntry getExpirationEntry(UUID player, Expiration factory) {
        // Despite the name this is the player's playtime in seconds, not a logout time.
        long lastLogout = LandsLogger.getCore().getNameCache().getOfflineData(player).getPlaytime(TimeUnit.SECONDS);
        log("Playtime: " + TimeFormatter.format(null, lastLogout));

        final ExpirationEntry expirationEntry;
        // No recorded playtime uses the default rule from create(); otherwise the playtime selects
        // the rule, and the result may be null, which callers check.
        if (lastLogout < 1) {
            expirationEntry = factory.create();
        } else {
            expirationEntry = factory.create(lastLogout);
        }

        return expirationEntry;
    }
}
