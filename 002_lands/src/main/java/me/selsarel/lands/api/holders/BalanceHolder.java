package me.selsarel.lands.api.holders;

import org.jetbrains.annotations.NotNull;

/**
 * Something with a bank balance: a land, or a nation through its capital.
 */
public interface BalanceHolder {

    double getBalance();

    /**
     * Sets the balance; false (and a balance of 0) for a negative amount.
     */
    boolean setBalance(double balance);

    /**
     * Adds the amount (negative: takes it); false if the balance would drop below 0.
     */
    boolean modifyBalance(double amount);

    /**
     * Like {@link #modifyBalance(double)}; with save set, the holder is saved right away.
     */
    boolean modifyBalance(double amount, boolean save);

    /**
     * The balance as shown to players.
     */
    @NotNull String getBalanceDisplay();
}
