// Stand-in for Vault's economy API (net.milkbowl.vault.economy.EconomyResponse): the outcome of a
// deposit or withdrawal.
package net.milkbowl.vault.economy;

public class EconomyResponse {

    public enum ResponseType {
        SUCCESS,
        FAILURE
    }

    /** The amount that was asked to move. */
    public final double amount;
    /** The balance after the transaction (unchanged when it failed). */
    public final double balance;
    public final ResponseType type;
    /** Why the transaction failed, or null when it succeeded. */
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
