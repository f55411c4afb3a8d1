// Stand-in economy provider for Vault's API: what an economy plug-in would register as the
// net.milkbowl.vault.economy.Economy service. Balances are kept in memory, one per player UUID;
// a player never seen before has a balance of 0.
package net.milkbowl.vault.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public class StandInEconomy implements Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    private final Map<String, Double> banks = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return "StandInEconomy";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(amount, getBalance(player), EconomyResponse.ResponseType.FAILURE, "Cannot withdraw negative funds");
        }

        UUID uuid = player.getUniqueId();
        // The check and the change happen in one step, so two withdrawals cannot both pass on the
        // same money.
        synchronized (balances) {
            double balance = balances.getOrDefault(uuid, 0.0);
            if (balance < amount) {
                return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
            }

            balances.put(uuid, balance - amount);
            return new EconomyResponse(amount, balance - amount, EconomyResponse.ResponseType.SUCCESS, null);
        }
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(amount, getBalance(player), EconomyResponse.ResponseType.FAILURE, "Cannot deposit negative funds");
        }

        synchronized (balances) {
            double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
            return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, null);
        }
    }

    @Override
    public boolean hasBankSupport() {
        return true;
    }

    /**
     * The player is ignored here, so the bank keeps no owner, whereas Vault's createBank makes
     * that player the owner of the new bank.
     */
    @Override
    public EconomyResponse createBank(String name, OfflinePlayer player) {
        if (banks.putIfAbsent(name, 0.0) != null) {
            return new EconomyResponse(0, banks.get(name), EconomyResponse.ResponseType.FAILURE, "A bank with that name exists");
        }

        return new EconomyResponse(0, 0, EconomyResponse.ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse bankDeposit(String name, double amount) {
        if (amount < 0) {
            return new EconomyResponse(amount, banks.getOrDefault(name, 0.0), EconomyResponse.ResponseType.FAILURE, "Cannot deposit negative funds");
        }

        Double balance = banks.computeIfPresent(name, (key, value) -> value + amount);
        if (balance == null) {
            return new EconomyResponse(amount, 0, EconomyResponse.ResponseType.FAILURE, "No such bank");
        }

        return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, null);
    }
}
