/*
 * Routes the plugin's economy calls to whole-number money. At construction it reads the
 * "land.bank.enabled" config flag once and picks one of two stores. When the flag is false, calls
 * go to the player's account through the inherited give, take, has and getBalance methods. When it
 * is true, they go to the BalanceHolder passed with each call. On the holder path, amounts are
 * truncated to an int before the balance changes.
 */
package me.selsarel.lands.integration.vault.wholenumber;

import me.selsarel.lands.api.holders.BalanceHolder;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.integration.vault.EconomyIntegration2;
import me.selsarel.lands.util.economy.provider.AbstractWholeNumberEconomy;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class DefaultWholeNumberEconomy extends AbstractWholeNumberEconomy implements EconomyIntegration2 {
    private final boolean holderBased;

    public DefaultWholeNumberEconomy() {
        // Delegates with true to the one-argument constructor, which passes the flag straight to
        // the superclass.
        this(true);
    }

    public DefaultWholeNumberEconomy(boolean require2FA) {
        super(require2FA);

        this.holderBased = LandsConfig.getInstance().getBoolean("land.bank.enabled");
    }

    @Override
    public double balanceOf(@NotNull OfflinePlayer offlinePlayer, BalanceHolder balanceHolder) {
        if (!holderBased) {
            return getBalance(offlinePlayer);
        } else {
            return balanceHolder.getBalance();
        }
    }

    // Amounts are cut to whole numbers.
    @Override
    public double format(double amount) {
        // The cast rounds toward zero, so 3.7 gives 3 and -3.7 gives -3, and values beyond the int
        // range saturate at Integer.MAX_VALUE or MIN_VALUE.
        return (int) amount;
    }

    @Override
    public void deposit(@NotNull OfflinePlayer offlinePlayer, double amount, BalanceHolder balanceHolder) {
        // Zero and negative amounts are dropped without effect, so a deposit can never reduce a
        // balance.
        if (amount <= 0) {
            return;
        }

        if (!holderBased) {
            give(offlinePlayer, amount);
        } else {
            // The cast truncates, so depositing 2.9 adds 2 and 0.5 adds nothing, even though 0.5
            // passed the check above.
            balanceHolder.modifyBalance((int) amount);
        }
    }

    @Override
    public boolean hasFunds(OfflinePlayer offlinePlayer, double amount, BalanceHolder balanceHolder) {
        // Non-positive requests always count as affordable, while the holder path compares the
        // untruncated amount.
        if (amount <= 0) {
            return true;
        }

        if (!holderBased) {
            return has(offlinePlayer, amount);
        } else {
            return balanceHolder.getBalance() >= amount;
        }
    }

    @Override
    public boolean isHolderBased() {
        return holderBased;
    }

    @Override
    public boolean isShared() {
        return false;
    }

    @Override
    public boolean withdraw(OfflinePlayer offlinePlayer, double amount, BalanceHolder balanceHolder) {
        if (amount <= 0) {
            return true;
        }

        if (!holderBased) {
            return take(offlinePlayer, amount);
        } else {
            // Negating after the cast removes the truncated amount (3.7 takes 3), and the holder's
            // result becomes the success flag.
            return balanceHolder.modifyBalance(-(int) amount);
        }
    }
}
