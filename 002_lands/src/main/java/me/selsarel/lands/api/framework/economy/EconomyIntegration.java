package me.selsarel.lands.api.framework.economy;

import me.selsarel.lands.api.holders.BalanceHolder;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/**
 * The economy the plug-in takes and pays money through.
 */
public interface EconomyIntegration {

    @NotNull String getName();

    double getBalance(@NotNull OfflinePlayer player);

    boolean has(@NotNull OfflinePlayer player, double amount);

    /**
     * Pays the player; false if that failed.
     */
    boolean give(@NotNull OfflinePlayer player, double amount);

    /**
     * Takes the money from the player; false if they do not have it or that failed.
     */
    boolean take(@NotNull OfflinePlayer player, double amount);

    /**
     * Moves the money from one player to the other; false if nothing was moved.
     */
    boolean pay(@NotNull OfflinePlayer from, double amount, @NotNull OfflinePlayer to);

    /**
     * Whether lands and nations keep their money in banks of their own, instead of the money
     * being taken from and paid to their owners.
     */
    boolean usesBank();

    /**
     * The money the holder can spend: its bank balance, or its owner's balance without banks.
     */
    double getHolderBalance(@NotNull OfflinePlayer player, BalanceHolder holder);

    boolean hasBalance(@NotNull OfflinePlayer player, double amount, BalanceHolder holder);
}
