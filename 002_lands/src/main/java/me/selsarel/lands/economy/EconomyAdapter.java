/*
 * Forwards every balance and bank operation to the Vault Economy passed to the constructor. The
 * UUID overloads resolve an OfflinePlayer through Bukkit.getOfflinePlayer and call the player
 * overloads, so each call reaches Vault through one path. Zero or negative amounts return true in
 * has, give, take and bankDeposit before Vault is asked. give, take and the bank calls return
 * Vault's transactionSuccess as their result.
 */
package me.selsarel.lands.economy;

import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/**
 * Economy of the plug-in that registered itself at Vault: every balance and bank is kept there.
 */
public class EconomyAdapter extends EconomyProvider {

    /**
     * The Vault economy that holds every balance; fixed for the adapter's lifetime.
     */
    protected final Economy vault;

    public EconomyAdapter(@NotNull Economy vault) {
        this.vault = vault;
    }

    @Override
    @NotNull
    public String getName() {
        // Reports the backing Vault economy's name, not a name of this adapter.
        return vault.getName();
    }

    @Override
    public double getBalance(@NotNull UUID uuid) {
        return getBalance(Bukkit.getOfflinePlayer(uuid));
    }

    @Override
    public double getBalance(@NotNull OfflinePlayer player) {
        return vault.getBalance(player);
    }

    @Override
    public boolean has(@NotNull UUID uuid, double amount) {
        return has(Bukkit.getOfflinePlayer(uuid), amount);
    }

    @Override
    public boolean has(@NotNull OfflinePlayer player, double amount) {
        // Nothing to pay is always affordable, whatever Vault would answer for 0.
        return amount <= 0D || vault.has(player, amount);
    }

    @Override
    public boolean give(@NotNull UUID uuid, double amount) {
        return give(Bukkit.getOfflinePlayer(uuid), amount);
    }

    @Override
    public boolean give(@NotNull OfflinePlayer player, double amount) {
        if (amount <= 0D) {
            return true;
        }

        // Unlike the experience economy, the full double is deposited, so 2.5 pays 2.5.
        return vault.depositPlayer(player, amount).transactionSuccess();
    }

    @Override
    public boolean take(@NotNull UUID uuid, double amount) {
        return take(Bukkit.getOfflinePlayer(uuid), amount);
    }

    @Override
    public boolean take(@NotNull OfflinePlayer player, double amount) {
        if (amount <= 0D) {
            return true;
        }

        // Vault refuses a withdrawal the balance cannot cover, so nothing is taken then.
        return vault.withdrawPlayer(player, amount).transactionSuccess();
    }

    @Override
    public boolean bankCreate(@NotNull String identifier, @NotNull OfflinePlayer owner) {
        // Without bank support createBank is never called and the result is false.
        return vault.hasBankSupport() && vault.createBank(identifier, owner).transactionSuccess();
    }

    @Override
    public boolean bankDeposit(@NotNull String identifier, double deposit) {
        if (deposit <= 0D) {
            return true;
        }

        // Bank support is checked on each deposit, so with none the deposit is refused without
        // calling Vault.
        return vault.hasBankSupport() && vault.bankDeposit(identifier, deposit).transactionSuccess();
    }
}
