/*
 * Collects area taxes from trusted players and pays the proceeds into their land. A copy of all
 * lands is walked, and areas belonging to another server or held by an offer are skipped. Every
 * trusted player whose role has taxes enabled is charged the area's tax. Players who cannot pay
 * are untrusted or only warned, depending on config, with a message to the land's inbox. Each land
 * then gets a deposit, an inbox summary and a save that is waited on. Errors are caught per land,
 * so one failing land does not stop the others.
 */
package me.selsarel.lands.economy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.core.network.ServerFilter;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.LandUntrustPlayerEvent;
import me.selsarel.lands.api.events.player.economy.PlayerTaxEvent;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.impl.inbox.LandsInboxMessage;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.economy.EconomyTask.CollectionResult;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class TaxCollector {
    private TaxCollector() {
    }

    /**
     * Tax collection for everyone. Lets charge <br>
     * them and give the money which land area earned <br>
     * to the land.
     *
     * @return total earned value, number of taxed members and number of untrusted members
     */
    public static CollectionResult collectTaxes() {
        LandsLogger.info("Collecting taxes from players.");
        double earned = 0;
        int paid = 0;
        int removed = 0;
        // Read once, so every land in this run uses the same setting.
        boolean untrust = LandsConfig.getInstance().getBoolean("taxes.untrust-member");

        // Iterates a copy, so the lands present at the start are processed even if the database
        // list changes during the loop.
        for (ClaimedLand land : new ArrayList<>(Lands.getPlugin().getDatabase().getLands())) {
            try {
                OfflinePlayer landOwner = Bukkit.getOfflinePlayer(land.getOwnerUID());
                double landEarned = 0;

                for (AbstractArea area : land.getAreas()) {
                    // Default areas are matched to a server by the land's server name, and other
                    // areas by their role container's key. Areas whose container is null are
                    // skipped.
                    if (area.isDefault()) {
                        if (!ServerFilter.isCurrentServer(land.getServerName())) {
                            continue;
                        }
                    } else {
                        LandContainer container = ((ClaimedArea) area).createRoleConfig();
                        if (container == null || !ServerFilter.isCurrentServer(container.getUniqueKey()))
                            continue;
                    }

                    if (area.isOwnedByOffer()) continue;

                    double taxes = area.getTax();
                    // Areas with a zero or negative tax charge nobody.
                    if (taxes <= 0) continue;

                    // `paid` counts these players before any event, balance or charge check, so it
                    // also includes skipped, warned, untrusted and failed payers.
                    Collection<UUID> players = area.getTrustedPlayers().entrySet().stream().filter((entry) -> entry.getValue().getTaxes()).map(Map.Entry::getKey).collect(Collectors.toList());
                    paid += players.size();

                    for (UUID uuid : players) {
                        OfflinePlayer offlinePlayer = Bukkit.getServer().getOfflinePlayer(uuid);
                        double balance = Lands.getPlugin().getEconomy().getBalance(offlinePlayer);
                        // The balance is read before the event and is the value used for the
                        // affordability check below.
                        PlayerTaxEvent event = new PlayerTaxEvent(area, uuid, balance);

                        // A cancelled tax event skips the player with no charge and no message.
                        if (EventManager.callEvent(event)) {
                            continue;
                        }

                        if (balance < taxes) {
                            String message;

                            if (untrust) {
                                LandUntrustPlayerEvent e = new LandUntrustPlayerEvent(land, area, area.getOwnerUID(), uuid, LandUntrustPlayerEvent.UntrustReason.TAXES);

                                // A cancelled untrust event leaves the player trusted, sends no
                                // message and still charges nothing.
                                if (EventManager.callEvent(e)) {
                                    continue;
                                }

                                message = "economy.taxes.untrusted";
                                area.untrustPlayer(uuid);
                                removed++;
                            } else {
                                message = "economy.taxes.warning";
                            }

                            // The message names the player, looked up from the name cache.
                            land.addInboxMessage(new LandsInboxMessage(InboxCategory.ECONOMY, message, new String[]{"{0}"}, new String[]{LandsLogger.getPlugin().getNameCache().getName(uuid)}, false), true, null);
                            continue;
                        }

                        // `landEarned` grows only when the withdrawal reports success.
                        if (Lands.getPlugin().getEconomy().take(offlinePlayer, taxes)) {
                            landEarned += taxes;
                        }
                    }
                }

                LandsLogger.debug("Taxes", "Land received " + landEarned + " in taxes. Land: " + land.toString());
                // The deposit happens even when nothing was earned, with the land owner passed as
                // the depositor.
                Lands.getPlugin().getEconomy().depositToLand(landOwner, landEarned, land, false);

                land.addInboxMessage(new LandsInboxMessage(InboxCategory.ECONOMY, "economy.taxes.received",
                        new String[]{"{0}", "{1}"}, new String[]{NumberFormatter.format(landEarned), land.getBalanceDisplay()},
                        false), landEarned > 0, null);

                // Waits up to two seconds for each land's save before moving to the next land.
                EconomyTask.waitFor(land.saveAndPublishToRedis());
                earned += landEarned;
            } catch (Throwable e) {
                LandsLogger.error("Failed to collect taxes for land: " + land.toString(), e);
            }
        }

        LandsLogger.info("Collected %s in taxes from %s members. Untrusted %s member(s).".formatted(NumberFormatter.format(earned), paid, removed));
        // The result holds the total taxed, the members counted above, and the players untrusted.
        return new CollectionResult(earned, paid, removed);
    }
}
