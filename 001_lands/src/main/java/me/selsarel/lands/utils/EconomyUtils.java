/*
 * Checks and moves money for land actions through the plugin's economy integration, choosing
 * between a holder's bank and the player's own balance and sending translated messages when a
 * check fails. checkPaymentNotify decides whether the bank can pay (YES), only the player can
 * (FALLBACK) or neither can (NO). chargeNotify then acts on that result, and a caller may pass a
 * result computed earlier to skip a second check. Each notifying method has a twin that fixes
 * notify to true. Rent goes either to the land owner or straight to a receiver, depending on
 * land.rent.bank.
 */
package me.selsarel.lands.utils;

import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.holders.BalanceHolder;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.common.format.Formatter;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.integration.economy.EconomyIntegration;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class EconomyUtils {

    @Nullable
    public static Player getOnlineOrNotify(CommandSender sender, UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);

        if (player == null) {
            Lands.getPlugin().getDatabase().getSenderPlayer(sender).sendMessage("input.offline", new String[]{"{input}"}, new String[]{LandsLog.getServices().getPlayerManager().getPlayerName(uuid)});
        }

        return player;
    }

    public static boolean hasMoney(OfflinePlayer player, double price) {
        return EconomyUtils.hasMoneyNotify(player, price, true);
    }

    public static boolean hasMoneyNotify(OfflinePlayer player, double price, boolean notify) {
        // When the economy reports enough money this returns true at once and sends nothing.
        // Otherwise the personal-funds message goes only to an online player, and only when notify
        // is set.
        if (Lands.getPlugin().getEconomy().has(player, price)) {
            return true;
        }

        Player online = player.getPlayer();

        if (online != null && online.isOnline() && notify) {
            notifyInsufficientFunds(Lands.getPlugin().getDatabase().getPlayerOrDefault(online), price);
        }

        return false;
    }

    public static boolean charge(OfflinePlayer player, double price, MemberHolder holder, @Nullable PaymentResult pre) {
        return EconomyUtils.chargeNotify(player, price, holder, pre, true);
    }

    public static boolean chargeNotify(OfflinePlayer player, double price, MemberHolder holder, @Nullable PaymentResult pre, boolean notify) {
        // A null result means no check was done yet, so the bank check runs here with the same
        // notify flag.
        if (pre == null) {
            pre = EconomyUtils.checkPaymentNotify(player, price, holder, notify);
        }

        // YES draws from the holder's bank. FALLBACK takes from the player and, if notify is set
        // and the player is online, tells them the cost and a deposit command for that amount. NO
        // and a failed take both leave the switch and return false.
        switch (pre) {
            case YES:
                return Lands.getPlugin().getEconomy().withdrawFromBank(player, price, holder);
            case FALLBACK:
                if (Lands.getPlugin().getEconomy().take(player, price)) {
                    if (notify) {
                        Player online = player.getPlayer();

                        if (online != null) {
                            Lands.getPlugin().getDatabase().getPlayerOrDefault(online).sendMessage("general.money.fallback", new String[]{"{cost}", "{land}", "{cmd}"}, new String[]{Formatter.format(price), holder.getColorName(), "lands deposit " + price});
                        }
                    }

                    return true;
                }
        }

        return false;
    }

    public static double getMaxBalance(OfflinePlayer player, BalanceHolder holder) {
        EconomyIntegration eco = Lands.getPlugin().getEconomy();

        // Reports the larger of the two balances without adding them, so bank 50 and personal 120
        // give 120.
        return Math.max(eco.getBankBalance(player, holder), eco.getBalance(player));
    }

    public static PaymentResult checkPayment(OfflinePlayer player, double price, BalanceHolder bank) {
        return EconomyUtils.checkPaymentNotify(player, price, bank, true);
    }

    // FALLBACK means the bank can't pay, but the player's own balance can.
    public static PaymentResult checkPaymentNotify(OfflinePlayer player, double price, BalanceHolder bank, boolean notify) {
        EconomyIntegration eco = Lands.getPlugin().getEconomy();

        if (!eco.hasBankMoney(player, price, bank)) {
            @Nullable Player online = player.getPlayer();

            // With banks enabled, a player who can cover the cost alone gets FALLBACK and no
            // message; otherwise the bank failure message shows the cost both formatted and raw.
            // With banks disabled the personal-funds message is sent instead. Either of these
            // paths returns NO.
            if (eco.isBankEnabled()) {
                if (eco.has(player, price)) {
                    return PaymentResult.FALLBACK;
                } else {
                    if (notify && online != null) {
                        Lands.getPlugin().getDatabase().getPlayerOrDefault(online).sendMessage("general.money.failure.bank", new String[]{"{cost}", "{value}", "{cmd}"}, new String[]{Formatter.format(price), String.valueOf(price), "lands deposit " + price});
                    }
                }
            } else {
                if (notify && online != null) {
                    notifyInsufficientFunds(Lands.getPlugin().getDatabase().getPlayerOrDefault(online), price);
                }
            }

            return PaymentResult.NO;
        }

        return PaymentResult.YES;
    }

    public static void notifyInsufficientFunds(PlayerLandData data, double price) {
        // The balance shown is read from the economy for the data's player at the moment the
        // message is sent.
        data.sendMessage("general.money.failure.personal", new String[]{"{cost}", "{balance}"}, new String[]{Formatter.format(price), Formatter.format(Lands.getPlugin().getEconomy().getBalance(data.getPlayer()))});
    }

    public static boolean pay2(OfflinePlayer from, double price, OfflinePlayer receiver) {
        // hasMoney notifies on failure, so a false return means the payer has already been told if
        // they are online.
        if (!hasMoney(from, price)) {
            return false;
        }

        return Lands.getPlugin().getEconomy().pay(from, price, receiver);
    }

    public static boolean payRentConfigured(Player payer, double price, OfflinePlayer receiver, ClaimedLand land) {
        EconomyIntegration eco = Lands.getPlugin().getEconomy();

        // With land.rent.bank set, the receiver is ignored and the rent goes to the land owner
        // through payRent. Otherwise the payer pays the receiver directly after a notifying
        // balance check.
        if (LandsConfig.getInstance().getBoolean("land.rent.bank")) {
            return EconomyUtils.payRent(payer, price, land);
        } else if (!EconomyUtils.hasMoney(payer, price)) {
            return false;
        } else {
            return eco.pay(payer, price, receiver);
        }
    }

    public static boolean payRent(Player payer, double price, ClaimedLand land) {
        return EconomyUtils.payRentNotify(payer, price, land, true);
    }

    public static boolean payRentNotify(Player payer, double price, ClaimedLand land, boolean notify) {
        if (!EconomyUtils.hasMoneyNotify(payer, price, notify)) {
            return false;
        }

        // Once the balance check passes, the amount is taken from the payer and deposited to the
        // land's owner, looked up by owner id as an offline player, and the method returns true.
        Lands.getPlugin().getEconomy().take(payer, price);
        Lands.getPlugin().getEconomy().depositToOwner(Bukkit.getOfflinePlayer(land.getOwnerUID()), price, land);
        return true;
    }

    public enum PaymentResult {
        YES,
        NO,
        FALLBACK;
    }
}
