// Stand-in for Vault's economy API (net.milkbowl.vault.economy.Economy): the service an economy
// plug-in registers and other plug-ins use to read and move player balances.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {

    /** Name of the economy implementation, shown in logs. */
    String getName();

    boolean isEnabled();

    double getBalance(OfflinePlayer player);

    /** True when the player's balance is at least the amount. */
    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    /** Whether the economy keeps banks: named accounts apart from the players' own. */
    boolean hasBankSupport();

    /** Opens an empty bank of that name, owned by the player; fails if the name is taken. */
    EconomyResponse createBank(String name, OfflinePlayer player);

    /** Pays into the bank of that name; fails if there is no such bank. */
    EconomyResponse bankDeposit(String name, double amount);
}
