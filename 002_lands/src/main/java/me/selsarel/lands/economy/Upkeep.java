/*
 * Runs one round of land upkeep. It picks the lands that owe a charge. For each one it either
 * takes the upkeep from the owner's balance or, when the balance falls short, warns the land,
 * removes it from its nation or unclaims chunks. Paid upkeep goes to the server bank for lands
 * outside a nation and is summed per nation for lands inside one. Those per-nation sums are
 * deposited in a second pass, after the land loop ends. An error on one land is logged and the
 * loop goes on to the next. The result carries the amount collected, the number of lands selected
 * and the number of chunks unclaimed.
 */
package me.selsarel.lands.economy;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.Lands;
import me.selsarel.lands.impl.blockcoord.chunk.LandChunkCoord;
import me.selsarel.lands.impl.inbox.LandsInboxMessage;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.integration.economy.LandsEconomy;
import me.selsarel.lands.settings.nation.NationConfig;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.util.EconomyUtils;
import me.selsarel.lands.api.events.ChunkDeleteEvent;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.events.memberholder.MemberHolderUpkeepEvent;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.levels.attribute.impl.UpkeepAttribute;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class Upkeep {

    /**
     * Private, so the class is used only through its static methods.
     */
    private Upkeep() {
    }

    /**
     * Checks who will pay upkeep
     *
     * @param time Time
     * @return List of claimed lands
     */
    public static List<ClaimedLand> getUpkeepLands(long time) {
        // Grace period in seconds, compared against the land's age, which is computed in the "s"
        // unit below.
        long nopay_time = LandsConfig.getInstance().getLong("upkeep.nopay");

        return Lands.getPlugin().getDatabase().getLands().stream()
                .filter(land -> {
                    long difference = TimeFormatter.difference(land.getCreationTime(), time, "s");

                    // Only LandType.LAND is charged. The grace period exempts a land only when it
                    // has no nation, so nation members pay from creation. Example: nopay 86400 and
                    // a land created 3600 s ago with no nation is dropped; the same land in a
                    // nation goes on to the cost check.
                    if ((land.getLandType() != LandType.LAND) || (difference < nopay_time && land.getNation() == null)) {
                        LandsLogger.log("Upkeep", "Land is not LandType.LAND or is in nopay time and not part of a nation. Land: " + land.toString());
                        return false;
                    }

                    // Lands whose cost is zero or negative are left out, so every land in the
                    // result has a positive upkeep.
                    if (land.getUpkeep(false) <= 0) {
                        LandsLogger.log("Upkeep", "Land's upkeep cost is 0. Land: " + land.toString());
                        return false;
                    }

                    return true;
                }).collect(Collectors.toList());
    }

    /**
     * Collects upkeep for all lands
     *
     * @see #getUpkeepLands(long) Check for which lands upkeep will be performed.
     */
    public static EconomyTask.CollectionResult collectUpkeep() {
        LandsLogger.info("Collecting lands upkeep.");

        LandsConfig config = LandsConfig.getInstance();
        LandsEconomy economy = Lands.getPlugin().getEconomy();
        boolean unclaim = config.getBoolean("upkeep.unclaim");
        Map<NationImpl, Double> taxes = new HashMap<>();
        // The current time in milliseconds is the reference point for the grace-period age.
        Collection<ClaimedLand> lands = getUpkeepLands(System.currentTimeMillis());
        double total = 0;
        // Counts every selected land, including capitals and event-skipped lands, so the reported
        // land count can exceed the number of lands actually charged.
        int lands_s = lands.size();
        int unclaimed_s = 0;

        for (ClaimedLand land : lands) {
            try {
                NationImpl nation = land.getNation();

                if (nation != null) {
                    // A capital land is skipped before any charge, message or save.
                    if (land.equals(nation.getCapitalLand())) { // pays no taxes
                        continue;
                    }
                }

                OfflinePlayer player = Bukkit.getOfflinePlayer(land.getOwnerUID());
                // The balance is read once and reused for the affordability test and, in the
                // unclaim path, as the amount to charge.
                double balance = EconomyUtils.getBalance(player, land);
                double upkeep = land.getUpkeep(false);

                // When callEvent returns true the land is left untouched and not saved.
                if (EventManager.callEvent(new MemberHolderUpkeepEvent(land, upkeep, balance))) {
                    continue;
                }

                // The test is strict, so a balance exactly equal to the upkeep pays.
                if (balance < upkeep) { // can't afford
                    if (nation != null) {
                        String action;

                        // Nation members never lose chunks here, whatever upkeep.unclaim says;
                        // they are either removed from the nation or only warned.
                        if (NationConfig.getInstance().getBoolean("taxes.remove-land")) {
                            LandsLogger.log("Upkeep", "Land failed to pay taxes to nation and is being untrusted. Land: " + land.toString() + " Nation: " + nation.toString());
                            nation.removeLand(land, null);
                            action = "nation.economy.taxes.untrusted";
                        } else {
                            action = "nation.economy.taxes.warning";
                            LandsLogger.log("Upkeep", "Land failed to pay taxes to nation and is being warned. Land: " + land.toString() + " Nation: " + nation.toString());
                        }

                        nation.addInboxMessage(new LandsInboxMessage(InboxCategory.ECONOMY, action, new String[]{"{0}"}, new String[]{land.getColorName()}, false), true, null);
                        // Registers the nation with 0 so the second pass still saves it even if
                        // none of its lands paid; a zero amount gets no deposit and no message.
                        taxes.putIfAbsent(nation, 0D);
                    } else {
                        if (unclaim) { // let's free some land.
                            LandsLogger.log("Upkeep", "Land failed to pay upkeep and will loose chunks to compensate the costs. Land: " + land.toString());
                            // Base per-chunk price, which the level attribute below may scale
                            // before it is used to size the unclaim.
                            double per_chunk = LandsConfig.getInstance().getDouble("upkeep.per-chunk");

                            // use level attribute upkeep to affect upkeep amount
                            UpkeepAttribute attribute = (UpkeepAttribute) land.getLevelAreas().getAttribute("upkeep");
                            if (attribute != null) {
                                per_chunk = attribute.modifyUpkeep(per_chunk);
                            }

                            // Chunks beyond what the balance can cover, truncated to an int.
                            // Example: 20 chunks, balance 50, per_chunk 10 gives 20 - 5 = 15
                            // chunks to remove. A balance worth more than all chunks gives a
                            // negative count and the loop does not run.
                            double free = land.countChunks(null, false) - (balance / per_chunk);
                            int remove_count = (int) free;

                            int unclaimed = 0;
                            // Ends early when no chunk is offered or the chunk's world has no
                            // container. The requested count is therefore a maximum.
                            for (int i = 0; i < remove_count; i++) {
                                LandChunkCoord chunk_to_remove = land.getChunkToRemove(false);

                                if (chunk_to_remove == null || land.getLandContainer(chunk_to_remove.getBukkitWorld()) == null) {
                                    break; // no more chunks to remove or nothing found
                                }

                                try {
                                    // Blocks for up to 10 seconds per chunk. Only a non-null
                                    // result counts as an unclaimed chunk.
                                    if (land.unclaimChunk(null, DeleteReason.UPKEEP, ChunkDeleteEvent.UnclaimType.DEFAULT, chunk_to_remove, true).get(10, TimeUnit.SECONDS) != null) {
                                        unclaimed++;
                                    }
                                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                                    // Any wait failure stops removals for this land. Chunks
                                    // already counted are kept, and the charge and message below
                                    // still follow.
                                    LandsLogger.log("Failed to await chunk unclaim because of upkeep", e);
                                    break;
                                }
                            }
                            unclaimed_s += unclaimed;

                            // Charges the whole balance rather than the upkeep. The message then
                            // reports the upkeep amount and the number of chunks really removed.
                            EconomyUtils.chargeMember(player, balance, land, null, false, false);
                            land.addInboxMessage(new LandsInboxMessage(InboxCategory.ECONOMY,
                                            "economy.upkeep.unclaim",
                                            new String[]{
                                                    "{0}",
                                                    "{1}"
                                            },
                                            new String[]{
                                                    NumberFormatter.format(upkeep),
                                                    String.valueOf(unclaimed)
                                            },
                                            true
                                    )
                                    , true, null);

                            // update level because chunks may have changed
                            EconomyTask.waitFor(land.calculateLevelAsync(true, true)
                                    .thenCompose(level -> land.saveAndPublishToRedis()));
                            // Skips the shared save at the end of the loop. It also leaves total
                            // unchanged, so the drained balance is not counted as collected
                            // upkeep.
                            continue; // already saved
                        } else { // warn
                            // The warning branch charges nothing; the land is saved by the shared
                            // save below.
                            LandsLogger.log("Upkeep", "Land failed to pay upkeep and will be warned. Land: " + land.toString());
                            land.addInboxMessage(new LandsInboxMessage(InboxCategory.ECONOMY,
                                            "economy.upkeep.warning",
                                            new String[]{
                                                    "{0}"
                                            },
                                            new String[]{
                                                    NumberFormatter.format(upkeep)
                                            },
                                            true
                                    )
                                    , true, null);
                        }
                    }
                } else { // paid
                    if (nation == null) { // send upkeep to server
                        LandsLogger.log("Upkeep", "Sending upkeep from land to server. Land: " + land.toString());
                        // The server bank is credited only when the member charge reports success.
                        if (EconomyUtils.chargeMember(player, upkeep, land, null, false, false)) {
                            economy.bankDeposit(economy.getServerBankId(), upkeep);
                        }
                    } else { // send upkeep to nation
                        LandsLogger.log("Upkeep", "Sending upkeep from land to nation. Land: " + land.toString() + " Nation: " + nation.toString());
                        if (EconomyUtils.chargeMember(player, upkeep, land, null, false, false)) {
                            // Sums upkeep per nation. Example: two member lands paying 30 and 20
                            // leave 50 for that nation.
                            taxes.put(nation, taxes.containsKey(nation) ? taxes.get(nation) + upkeep : upkeep);
                        }
                    }

                    // The paid message and the addition to total follow whenever the balance
                    // covered the upkeep.
                    land.addInboxMessage(new LandsInboxMessage(InboxCategory.ECONOMY,
                                    "economy.upkeep.paid",
                                    new String[]{
                                            "{0}",
                                            "{1}"
                                    },
                                    new String[]{
                                            NumberFormatter.format(upkeep),
                                            land.getBalanceDisplay()
                                    },
                                    false
                            )
                            , true, null);
                    total += upkeep;
                }

                // Reached by the paid, warned and nation-shortfall paths; the unclaim path has
                // saved already.
                EconomyTask.waitFor(land.saveAndPublishToRedis());
            } catch (Throwable e) {
                // Catching Throwable per land keeps one bad land from aborting upkeep for the
                // rest.
                LandsLogger.log("Failed to process upkeep for land: " + land.toString(), e);
            }
        }

        // Runs after every land is handled, so each nation gets a single deposit of its summed
        // taxes.
        for (Map.Entry<NationImpl, Double> entries : taxes.entrySet()) { // give nations their taxes
            try {
                NationImpl nation = entries.getKey();
                double amount = entries.getValue();

                if (amount > 0) {
                    // The taxes are deposited through the nation owner's player record, with the
                    // nation passed along.
                    economy.deposit(Bukkit.getOfflinePlayer(nation.getOwnerUID()), amount, nation, false);
                    nation.addInboxMessage(new LandsInboxMessage(InboxCategory.ECONOMY,
                                    "nation.economy.taxes.received",
                                    new String[]{
                                            "{0}",
                                            "{1}"
                                    },
                                    new String[]{
                                            NumberFormatter.format(amount),
                                            nation.getBalanceDisplay()
                                    },
                                    false
                            )
                            , true, null);
                }

                // The nation is saved even when its amount is zero, which covers nations added
                // only through putIfAbsent.
                EconomyTask.waitFor(nation.saveAndPublishToRedis());
            } catch (Throwable e) {
                LandsLogger.log("Failed to handle nation get taxes from lands", e);
            }
        }

        // Reports the same three figures that are returned.
        LandsLogger.info("Collected %s in upkeep from %s land(s). Unclaimed %s chunk(s).".formatted(NumberFormatter.format(total), lands_s, unclaimed_s));
        return new EconomyTask.CollectionResult(total, lands_s, unclaimed_s);
    }
}
