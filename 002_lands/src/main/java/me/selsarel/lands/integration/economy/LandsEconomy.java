package me.selsarel.lands.integration.economy;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.framework.economy.EconomyIntegration;
import me.selsarel.lands.api.holders.BalanceHolder;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/**
 * The economy of the plug-in. Besides player balances it pays lands and nations: with the bank
 * enabled into their own balance, else to and from their owner.
 */
public interface LandsEconomy extends EconomyIntegration {

    /**
     * Whether lands and nations keep their money in their own bank.
     */
    boolean isBankEnabled();

    /**
     * Whether the money exists only as numbers (not as items or levels a player carries), so it can
     * also be paid to players that are offline.
     */
    boolean isVirtual();

    /**
     * The amount as the economy can pay it, e.g. whole numbers only.
     */
    double formatAmount(double amount);

    void deposit(@NotNull OfflinePlayer player, double amount, BalanceHolder holder);

    void deposit(@NotNull OfflinePlayer player, double amount, BalanceHolder holder, boolean save);

    boolean withdraw(OfflinePlayer player, double amount, BalanceHolder holder);

    boolean withdraw(OfflinePlayer player, double amount, BalanceHolder holder, boolean save);

    /**
     * Pays into the bank of that name; false if the economy has no banks or that failed.
     */
    boolean bankDeposit(@NotNull String identifier, double deposit);

    /**
     * The bank that upkeep not owed to a nation is paid into: the one named after the plug-in.
     */
    @NotNull
    default String getServerBankId() {
        return Lands.getPlugin().getName();
    }

    @Override
    default boolean usesBank() {
        return isBankEnabled();
    }

    default boolean hasLandBank() {
        return isBankEnabled();
    }

    default double normalize(double amount) {
        return formatAmount(amount);
    }

    default double getBalance(@NotNull OfflinePlayer player, BalanceHolder holder) {
        return getHolderBalance(player, holder);
    }

    default boolean canCover(@NotNull OfflinePlayer player, double amount, BalanceHolder holder) {
        return hasBalance(player, amount, holder);
    }

    default void depositToLand(@NotNull OfflinePlayer player, double amount, BalanceHolder holder) {
        deposit(player, amount, holder);
    }

    default void depositToLand(@NotNull OfflinePlayer player, double amount, BalanceHolder holder, boolean save) {
        deposit(player, amount, holder, save);
    }

    /**
     * Pays a refund (e.g. for unclaimed chunks) to the holder.
     */
    default void charge(@NotNull OfflinePlayer player, double amount, BalanceHolder holder) {
        deposit(player, amount, holder);
    }
}
