/*
 * Adapts a Vault Economy, handed to the superclass, to the plugin's economy interface. Each call
 * goes either to the player's Vault account through the inherited give, take, has and getBalance
 * methods, or to the BalanceHolder passed with it. The caller picks the routing through the
 * constructor flag, and amounts keep their fractional part.
 */
package me.selsarel.lands.integration.vault.economy;

import me.selsarel.lands.api.holders.BalanceHolder;
import me.selsarel.lands.integration.vault.EconomyIntegration2;
import me.selsarel.lands.util.economy.Formatter;
import me.selsarel.lands.util.economy.provider.AbstractEconomy;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class VaultEconomy extends AbstractEconomy implements EconomyIntegration2 {
    private final boolean holderBased;

    public VaultEconomy(Economy eco, boolean holderBased) {
        super(eco);

        this.holderBased = holderBased;
    }

    @Override
    public boolean isHolderBased() {
        return holderBased;
    }

    @Override
    public boolean isShared() {
        // Returns true, whereas both whole-number economies return false.
        return true;
    }

    @Override
    public void deposit(@NotNull OfflinePlayer offlinePlayer, double amount, BalanceHolder balanceHolder) {
        if (amount <= 0) {
            return;
        }

        if (!holderBased) {
            give(offlinePlayer, amount);
        } else {
            // The full double is added, so 2.5 raises the holder's balance by 2.5.
            balanceHolder.modifyBalance(amount);
        }
    }

    @Override
    public double balanceOf(@NotNull OfflinePlayer offlinePlayer, BalanceHolder balanceHolder) {
        if (!holderBased) {
            return getBalance(offlinePlayer);
        } else {
            return balanceHolder.getBalance();
        }
    }

    @Override
    public double format(double value) {
        // Display values go through Formatter instead of being cut to int.
        return Formatter.format(value);
    }

    @Override
    public boolean hasFunds(OfflinePlayer offlinePlayer, double amount, BalanceHolder balanceHolder) {
        // Non-positive amounts always count as affordable, without any balance lookup.
        if (amount <= 0) return true;

        if (!holderBased) {
            return has(offlinePlayer, amount);
        } else {
            return balanceHolder.getBalance() >= amount;
        }
    }

    @Override
    public boolean withdraw(OfflinePlayer offlinePlayer, double amount, BalanceHolder balanceHolder) {
        // Non-positive withdrawals report success without touching any balance.
        if (amount <= 0) return true;

        if (!holderBased) {
            return take(offlinePlayer, amount);
        } else {
            // Success is whatever the holder reports for subtracting the exact amount.
            return balanceHolder.modifyBalance(-amount);
        }
    }
}
