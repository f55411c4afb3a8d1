// Stand-in for Towny's API (com.palmergames.bukkit.towny.object.economy.BankAccount): the money a
// town holds.
package com.palmergames.bukkit.towny.object.economy;

public class BankAccount {

    private volatile double balance;

    public double getHoldingBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }
}
