/*
 * Lands economy built on ItemEconomy, using the same rules as the adapter-based bank economy. The
 * land.bank.enabled flag sends money either to the player through ItemEconomy's give, has and
 * take, or to a BalanceHolder. Non-positive amounts return early, and holder amounts are truncated
 * to whole numbers.
 */
package me.selsarel.lands.integration.vault.bank;

import me.selsarel.lands.api.holders.BalanceHolder;
import me.selsarel.lands.integration.economy.LandsEconomy;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.economy.ItemEconomy;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class BankEconomyDefault extends ItemEconomy implements LandsEconomy {
    /**
     * Read once per instance when it is constructed.
     */
    private final boolean bankEnabled = LandsConfig.getInstance().getBoolean("land.bank.enabled");

    public BankEconomyDefault() {
        // Defaults holderBased to true for ItemEconomy; branching here still follows bankEnabled.
        this(true);
    }

    public BankEconomyDefault(boolean holderBased) {
        super(holderBased);
    }

    @Override
    public double getHolderBalance(@NotNull OfflinePlayer player, BalanceHolder holder) {
        return !bankEnabled ? getBalance(player) : holder.getBalance();
    }

    @Override
    public double formatAmount(double amount) {
        // Truncates toward zero, for example 8.6 becomes 8.0.
        return (int) amount;
    }

    @Override
    public void deposit(@NotNull OfflinePlayer player, double amount, BalanceHolder holder, boolean save) {
        // Zero or negative deposits change nothing.
        if (amount <= 0) {
            return;
        }

        if (!bankEnabled) {
            give(player, amount);
        } else {
            // The int cast drops the fraction: 3.9 adds 3 to the holder.
            holder.modifyBalance((int) amount, save);
        }
    }

    @Override
    public void deposit(@NotNull OfflinePlayer player, double amount, BalanceHolder holder) {
        deposit(player, amount, holder, true);
    }

    @Override
    public boolean hasBalance(OfflinePlayer player, double amount, BalanceHolder holder) {
        // Non-positive amounts are always affordable.
        if (amount <= 0) {
            return true;
        }

        if (!bankEnabled) {
            return has(player, amount);
        } else {
            // Uses the exact amount, while withdraw subtracts its truncated value.
            return holder.getBalance() >= amount;
        }
    }

    @Override
    public boolean isBankEnabled() {
        return bankEnabled;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount, BalanceHolder holder) {
        return withdraw(player, amount, holder, true);
    }

    /**
     * A non-positive amount reports success without touching any balance.
     */
    @Override
    public boolean withdraw(OfflinePlayer player, double amount, BalanceHolder holder, boolean save) {
        if (amount <= 0) {
            return true;
        }

        if (!bankEnabled) {
            return take(player, amount);
        } else {
            // A withdrawal of 4.5 becomes modifyBalance(-4, save), and its boolean result is
            // returned.
            return holder.modifyBalance(-(int) amount, save);
        }
    }

}
