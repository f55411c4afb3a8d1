/*
 * Collects taxes from the members of each land's areas and pays the total into the land. For each
 * land, every non-exempt area with a nonzero tax charges each member whose role is taxable, and a
 * cancellable PlayerTaxEvent can skip any one member. A member who cannot cover the tax gets a
 * warning message. When "taxes.untrust-member" is set, that member is instead untrusted from the
 * area, subject to a cancellable LandUntrustPlayerEvent. The land's total is deposited into its
 * owner's holder account and announced by inbox.
 */
package me.selsarel.lands.economy;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.utils.LandsLog;
import me.selsarel.lands.utils.format.Formatter;
import me.selsarel.lands.utils.helpers.EventBus;
import me.selsarel.lands.api.events.LandUntrustPlayerEvent;
import me.selsarel.lands.api.events.player.economy.PlayerTaxEvent;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.core.inbox.StoredInboxMessage;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class TaxProcessor {

    private TaxProcessor() {
    }

    public static void processTaxes() {
        LandsLog.debug("Taxes", "Processing taxes.");
        // This setting is read once per run and applies to every land.
        boolean untrustMember = LandsConfig.getInstance().getBoolean("taxes.untrust-member");

        for (ClaimedLand land : Lands.getPlugin().getDatabase().getLands()) {
            // tax owner
            OfflinePlayer taxReceiver = Bukkit.getOfflinePlayer(land.getOwnerUID());
            // The total starts at zero for each land and adds up the tax collected across all of
            // that land's areas.
            double taxesReceived = 0D;

            for (AbstractArea area : land.getAreas()) {
                // Exempt areas and zero-tax areas collect nothing and fire no events.
                if (area.isTaxExempt()) continue;
                double tax = area.getTax();
                if (tax == 0D) continue; // no tax

                // Only the UUIDs whose role reports isTaxable are kept. Other members of the area
                // are never charged.
                List<UUID> members = area.getMemberRoles().entrySet().stream().filter(member -> member.getValue().isTaxable()).map(Map.Entry::getKey).collect(Collectors.toList());

                for (UUID id : members) {
                    OfflinePlayer player = Bukkit.getServer().getOfflinePlayer(id);

                    double balance = Lands.getPlugin().getEconomy().getBalance(player);

                    // A cancelled event skips this member only, and the loop moves on to the next
                    // one.
                    if (EventBus.callCancellable(new PlayerTaxEvent(area, id, balance))) {
                        continue;
                    }

                    // The comparison is strict, so a balance equal to the tax is charged.
                    if (balance < tax) {
                        String translationKey = "economy.taxes.warning";

                        if (untrustMember) {
                            translationKey = "economy.taxes.untrusted";
                            LandUntrustPlayerEvent landUntrustPlayerEvent = new LandUntrustPlayerEvent(land, area, area.getOwnerUID(), id, LandUntrustPlayerEvent.UntrustReason.TAXES);

                            if (EventBus.callCancellable(landUntrustPlayerEvent)) {
                                // If the untrust event is cancelled, the member stays trusted and
                                // no message is sent for them.
                                continue;
                            }

                            area.untrustPlayer(id);
                        }

                        // send taxes lost message
                        StoredInboxMessage message = new StoredInboxMessage(InboxCategory.ECONOMY, translationKey, new String[]{"{0}"}, new String[]{LandsLog.getInstance().getPlayerCache().getName(id)}, false);
                        land.sendInboxMessage(message, true, null);
                    } else {
                        // Each member charged adds the full tax to the total. For example, two
                        // members taxed 5.0 each add 10.0.
                        Lands.getPlugin().getEconomy().take(player, tax);
                        taxesReceived += tax;
                    }
                }
            }

            LandsLog.debug("Taxes", "Land received " + taxesReceived + " in taxes. Land: " + land.toString());
            // The deposit is made even when the total is 0.0.
            Lands.getPlugin().getEconomy().depositToHolder(taxReceiver, taxesReceived, land);

            // send taxes received message
            StoredInboxMessage message = new StoredInboxMessage(InboxCategory.ECONOMY, "economy.taxes.received", new String[]{"{0}", "{1}"}, new String[]{Formatter.formatMoney(taxesReceived), land.getBalanceDisplay()}, false);
            // The second argument is true only when some tax was collected, so it is false for a
            // total of 0.0.
            land.sendInboxMessage(message, taxesReceived > 0D, null);
        }

        LandsLog.debug("Taxes", "Completed.");
    }

}
