/*
 * Lands economy backed by a Vault Economy passed to EconomyAdapter. Unlike the bank classes, the
 * holder-or-player choice comes from the holderBased constructor argument rather than config.
 * Amounts reach the holder as full doubles, and isVirtual reports true. Display formatting goes
 * through NumberFormatter.round.
 */
package me.selsarel.lands.integration.vault.economy;

import me.selsarel.lands.api.holders.BalanceHolder;
import me.selsarel.lands.integration.economy.LandsEconomy;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.economy.EconomyAdapter;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class VaultEconomy extends EconomyAdapter implements LandsEconomy {
    /**
     * Fixed at construction; true sends all balance operations to the BalanceHolder, and false
     * sends them to the player's Vault account.
     */
    private final boolean holderBased;

    public VaultEconomy(Economy vault, boolean holderBased) {
        super(vault);
        this.holderBased = holderBased;
    }

    @Override
    public boolean isBankEnabled() {
        // Reports the constructor flag as whether the bank is enabled.
        return holderBased;
    }

    @Override
    public boolean isVirtual() {
        return true;
    }

    @Override
    public void deposit(@NotNull OfflinePlayer player, double amount, BalanceHolder holder) {
        // Overload that always saves.
        deposit(player, amount, holder, true);
    }

    @Override
    public double getHolderBalance(@NotNull OfflinePlayer player, BalanceHolder holder) {
        return !holderBased ? getBalance(player) : holder.getBalance();
    }

    @Override
    public double formatAmount(double amount) {
        // Rounding is delegated to NumberFormatter, so the number of digits kept is decided there.
        return NumberFormatter.round(amount);
    }

    @Override
    public void deposit(@NotNull OfflinePlayer player, double amount, BalanceHolder holder, boolean save) {
        // Zero or negative deposits return without any change.
        if (amount <= 0) {
            return;
        }

        if (!holderBased) {
            give(player, amount);
        } else {
            // The amount is passed unchanged, so 2.5 adds exactly 2.5.
            holder.modifyBalance(amount, save);
        }
    }


    @Override
    public boolean hasBalance(OfflinePlayer player, double amount, BalanceHolder holder) {
        // Non-positive amounts are always affordable.
        if (amount <= 0) {
            return true;
        }

        if (!holderBased) {
            return has(player, amount);
        } else {
            return holder.getBalance() >= amount;
        }
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount, BalanceHolder holder) {
        return withdraw(player, amount, holder, true);
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount, BalanceHolder holder, boolean save) {
        // A non-positive withdrawal succeeds with no change.
        if (amount <= 0) {
            return true;
        }

        if (!holderBased) {
            return take(player, amount);
        } else {
            // Negates the amount and returns modifyBalance's result as the success flag.
            return holder.modifyBalance(-amount, save);
        }
    }

}
