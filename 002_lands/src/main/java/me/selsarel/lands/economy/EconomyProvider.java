package me.selsarel.lands.economy;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/**
 * Base of the economies the plug-in takes money from and pays money to: player balances, by UUID
 * or by player, and banks (named accounts) where the economy has them.
 */
public abstract class EconomyProvider {

    @NotNull
    public abstract String getName();

    public abstract double getBalance(@NotNull UUID uuid);

    public abstract double getBalance(@NotNull OfflinePlayer player);

    public abstract boolean has(@NotNull UUID uuid, double amount);

    public abstract boolean has(@NotNull OfflinePlayer player, double amount);

    /**
     * Pays the player; false if that failed.
     */
    public abstract boolean give(@NotNull UUID uuid, double amount);

    public abstract boolean give(@NotNull OfflinePlayer player, double amount);

    /**
     * Takes the money from the player; false if they do not have it or that failed.
     */
    public abstract boolean take(@NotNull UUID uuid, double amount);

    public abstract boolean take(@NotNull OfflinePlayer player, double amount);

    /**
     * Opens a bank of that name for the owner; false if the economy has no banks or that failed.
     */
    public abstract boolean bankCreate(@NotNull String identifier, @NotNull OfflinePlayer owner);

    /**
     * Pays into the bank of that name; false if the economy has no banks or that failed.
     */
    public abstract boolean bankDeposit(@NotNull String identifier, double deposit);

    /**
     * Moves the money from one player to the other. The money is taken first and given back to
     * the payer when the receiver could not be paid, so nothing is lost on a failure.
     */
    public boolean pay(@NotNull OfflinePlayer from, double amount, @NotNull OfflinePlayer to) {
        if (!take(from, amount)) {
            return false;
        }

        if (!give(to, amount)) {
            give(from, amount);
            return false;
        }

        return true;
    }
}
