/*
 * Charges upkeep to nations from their holder balance. processUpkeep gets the due nations from
 * getNationsDueUpkeep, then fires a cancellable MemberHolderUpkeepEvent for each one. If the
 * balance covers the upkeep, it charges the owner's holder account and deposits the same amount
 * into the server bank. If the balance is short, it either deletes the nation or warns it,
 * depending on the "upkeep.delete-nation" setting. Each outcome is reported through inbox
 * messages.
 */
package me.selsarel.lands.economy;

import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.utils.EconomyUtils;
import me.selsarel.lands.Lands;
import me.selsarel.lands.utils.LandsLog;
import me.selsarel.lands.utils.format.Formatter;
import me.selsarel.lands.utils.helpers.EventBus;
import me.selsarel.lands.utils.helpers.TimeUtil;
import me.selsarel.lands.api.events.memberholder.MemberHolderUpkeepEvent;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.core.inbox.StoredInboxMessage;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.integration.economy.EconomyIntegration2;
import me.selsarel.lands.nations.NationsModule;

import org.bukkit.Bukkit;

public class NationUpkeep {

    /**
     * Only static methods are used, so the constructor is private and instances are never made.
     */
    private NationUpkeep() {
    }

    // Nations that are past the no-pay period, have a LAND capital and a non-zero upkeep.
    public static List<NationImpl> getNationsDueUpkeep(long now) {
        // This window is compared below with the nation's age, which getDifference computes with
        // the "s" unit.
        long nopay = NationsModule.getInstance().getDuration("upkeep.nopay");

        return Lands.getPlugin().getDatabase().getNations().stream().filter(nation -> {
            // A nation pays only when its age is at least nopay and its capital is a LAND. For
            // example, with nopay 86400 and an age of 3600, pay is false and the nation is
            // skipped.
            boolean pay = TimeUtil.getDifference(nation.getCreationTime(), now, "s") >= nopay && nation.getCapital().getLandType() == LandType.LAND;
            // Upkeep is compared with exactly zero. hasUpkeep can only be true when pay is true,
            // so each skipped nation logs exactly one of the two reasons below.
            boolean hasUpkeep = pay && nation.getUpkeepCosts() != 0D;

            if (!pay) {
                LandsLog.debug("Upkeep_Nations", "The nation's capital is not a LandType.LAND or is in nopay time. Nation: " + nation.toString());
            } else if (!hasUpkeep) {
                LandsLog.debug("Upkeep_Nations", "Upkeep for nation is 0. Nation: " + nation.toString());
            }

            return pay && hasUpkeep;
        }).collect(Collectors.toList());
    }

    public static void processUpkeep() {
        LandsLog.debug("Upkeep_Nations", "Processing nation's upkeep.");
        EconomyIntegration2 economy = Lands.getPlugin().getEconomy();
        // The time is read once, so every nation in this run is measured against the same moment.
        long now = System.currentTimeMillis();

        getNationsDueUpkeep(now).forEach(nation -> {
            double upkeep = nation.getUpkeepCosts();
            // The balance is read from the nation's holder account through its owner's offline
            // player.
            double money = Lands.getPlugin().getEconomy().getHolderBalance(Bukkit.getOfflinePlayer(nation.getOwnerUID()), nation);

            MemberHolderUpkeepEvent upkeepEvent = new MemberHolderUpkeepEvent(nation, upkeep, money);
            // A cancelled event skips this nation entirely, with no charge, warning or deletion.
            if (EventBus.callCancellable(upkeepEvent)) return;

            // The comparison is strict, so a balance equal to the upkeep still pays. For example,
            // a balance of 100 with an upkeep of 100 is charged and leaves 0.
            if (money < upkeep) {
                // not enough money
                if (NationsModule.getInstance().getBoolean("upkeep.delete-nation")) {
                    LandsLog.debug("Upkeep_Nations", "Nation failed to pay upkeep and is getting deleted: " + nation.toString());
                    // delete nation, nation failed to pay upkeep

                    String[] search = new String[]{"{0}", "{1}"};
                    // {0} becomes the colored nation name and {1} the formatted upkeep. Both
                    // arrays are built once and reused for every land's message.
                    String[] replacement = new String[]{nation.getColorName(), Formatter.formatMoney(upkeep)};

                    // Each land of the nation gets its own message, and all of them are sent
                    // before delete() runs.
                    for (ClaimedLand land : nation.getLands()) {
                        StoredInboxMessage message = new StoredInboxMessage(InboxCategory.ECONOMY, "economy.upkeep.nation", search, replacement, false);
                        land.sendInboxMessage(message, true, null);
                    }

                    nation.delete();
                } else {
                    LandsLog.debug("Upkeep_Nations", "Nation failed to pay upkeep and is getting warned. Nation: " + nation.toString());
                    // send warning
                    nation.sendInboxMessage(new StoredInboxMessage(InboxCategory.ECONOMY, "nation.economy.upkeep.warning", new String[]{"{0}"}, new String[]{Formatter.formatMoney(upkeep)}, true), true, null);
                }
            } else {
                // pay for nation
                LandsLog.debug("Upkeep_Nations", "Nation pays " + upkeep + " in upkeep. Nation: " + nation.toString());

                if (EconomyUtils.chargeNotify(Bukkit.getOfflinePlayer(nation.getOwnerUID()), upkeep, nation, null, false)) {
                    // Money enters the server bank only when chargeNotify reports success, so a
                    // failed charge deposits nothing.
                    economy.bankDeposit(economy.getServerBankId(), upkeep);
                }

                // This message is built after the charge attempt, so getBalanceDisplay shows the
                // balance as it stands afterwards.
                nation.sendInboxMessage(new StoredInboxMessage(InboxCategory.ECONOMY, "nation.economy.upkeep.paid", new String[]{"{0}", "{1}"}, new String[]{Formatter.formatMoney(upkeep), nation.getBalanceDisplay()}, false), false, null);
            }
        });

        LandsLog.debug("Upkeep_Nations", "Completed.");
    }

}
