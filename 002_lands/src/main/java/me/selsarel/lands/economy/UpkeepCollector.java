/*
 * Charges upkeep to nations and pays it into the server bank. It first selects the nations that
 * are due, then charges each one. A nation that cannot afford its upkeep is deleted after its
 * member lands are notified, or it only receives a warning, depending on config. After a warning
 * or a payment, the capital land and the nation are saved and waited on. Errors are caught per
 * nation, so the loop continues.
 */
package me.selsarel.lands.economy;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.Lands;
import me.selsarel.lands.integration.economy.LandsEconomy;
import me.selsarel.lands.util.EconomyUtils;
import me.selsarel.lands.impl.inbox.LandsInboxMessage;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.api.events.memberholder.MemberHolderUpkeepEvent;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.settings.nation.NationConfig;
import me.selsarel.lands.economy.EconomyTask.CollectionResult;

import org.bukkit.Bukkit;

public class UpkeepCollector {
    private UpkeepCollector() {
    }

    /**
     * Excludes nations younger than the nopay time measured at `at`, nations whose capital is not
     * `LandType.LAND`, and nations whose upkeep is 0. With a nopay time of 259200 s, a nation
     * created one day before `at` is not due.
     */
    public static List<NationImpl> getNationsDue(long at) {
        long noPayLimit = NationConfig.getInstance().getTime("upkeep.nopay");
        return Lands.getPlugin().getDatabase().getNations().stream().filter((nation) -> {
            if (TimeFormatter.difference(nation.getCreationTime(), at, "s") < noPayLimit || nation.getCapitalLand().getLandType() != LandType.LAND) {
                LandsLogger.debug("Upkeep_Nations", "The nation's capital is not a LandType.LAND or is in nopay time. Nation: " + nation.toString());
                return false;
            } else if (nation.getUpkeep(false) == 0) {
                LandsLogger.debug("Upkeep_Nations", "Upkeep for nation is 0. Nation: " + nation.toString());
                return false;
            }

            return true;
        }).collect(Collectors.toList());
    }

    public static CollectionResult collectNationUpkeep() {
        LandsLogger.info("Collecting nations upkeep.");
        LandsEconomy economy = Lands.getPlugin().getEconomy();
        Collection<NationImpl> paying = getNationsDue(System.currentTimeMillis());
        double upkeepCollected = 0;
        int deleted = 0;
        // Fixed before the loop, so the reported count includes nations that were skipped, deleted
        // or failed to be charged.
        int size = paying.size();

        for (NationImpl nation : paying) {
            try {
                double upkeep = nation.getUpkeep(false);
                double balance = EconomyUtils.getBalance(Bukkit.getOfflinePlayer(nation.getOwnerUID()), nation);

                MemberHolderUpkeepEvent event = new MemberHolderUpkeepEvent(nation, upkeep, balance);
                // A cancelled event skips the nation entirely, with no charge, message or save.
                if (EventManager.callEvent(event)) {
                    continue;
                }

                if (balance < upkeep) {
                    // Member lands get the notice before the deletion is awaited. The `continue`
                    // then skips the saves, because the nation was just deleted.
                    if (NationConfig.getInstance().getBoolean("upkeep.delete-nation")) {
                        LandsLogger.debug("Upkeep_Nations", "Nation failed to pay upkeep and is getting deleted: " + nation.toString());
                        String[] placeholders1 = new String[]{"{0}", "{1}"},
                                placeholders2 = new String[]{nation.getColorName(), NumberFormatter.format(upkeep)};

                        for (ClaimedLand land : nation.getMemberLands()) {
                            land.addInboxMessage(new LandsInboxMessage(InboxCategory.ECONOMY, "economy.upkeep.nation", placeholders1, placeholders2, false), true, null);
                        }

                        EconomyTask.waitFor(nation.delete());
                        deleted++;
                        continue;
                    } else {
                        LandsLogger.debug("Upkeep_Nations", "Nation failed to pay upkeep and is getting warned. Nation: " + nation.toString());
                        // The warning goes to the nation's own inbox, not to its member lands.
                        LandsInboxMessage message = new LandsInboxMessage(InboxCategory.ECONOMY, "nation.economy.upkeep.warning", new String[]{"{0}"}, new String[]{NumberFormatter.format(upkeep)}, true);
                        nation.addInboxMessage(message, true, null);
                    }
                } else {
                    LandsLogger.debug("Upkeep_Nations", "Nation pays " + upkeep + " in upkeep. Nation: " + nation.toString());
                    // The money is added to the server bank and counted only when `chargeMember`
                    // reports success.
                    if (EconomyUtils.chargeMember(Bukkit.getOfflinePlayer(nation.getOwnerUID()), upkeep, nation, null, false, false)) {
                        economy.bankDeposit(economy.getServerBankId(), upkeep);
                        nation.addInboxMessage(new LandsInboxMessage(InboxCategory.ECONOMY, "nation.economy.upkeep.paid", new String[]{"{0}", "{1}"}, new String[]{NumberFormatter.format(upkeep), nation.getBalanceDisplay()}, false), false, null);
                        upkeepCollected += upkeep;
                    }
                }

                // Saves the capital before the nation, each waited on for up to two seconds.
                EconomyTask.waitFor(nation.getCapitalLand().saveAndPublishToRedis());
                EconomyTask.waitFor(nation.saveAndPublishToRedis());
            } catch (Throwable e) {
                LandsLogger.error("Failed to handle upkeep for nation: " + nation.toString(), e);
            }
        }

        LandsLogger.info("Collected %s in upkeep from %s nation(s). Deleted %s nation(s).".formatted(NumberFormatter.format(upkeepCollected), size, deleted));
        // The result holds the total collected, the due count and the nations deleted.
        return new CollectionResult(upkeepCollected, size, deleted);
    }
}
