/*
 * Runs the plug-in's economy on Bukkit experience levels: each UUID lookup goes through
 * Bukkit.getPlayer, and each OfflinePlayer overload forwards to its UUID twin by unique id. A zero
 * or negative amount succeeds at once in has, give and take without touching the player. give and
 * take cast the amount to int, dropping the fraction, and take checks has first, so a level cannot
 * go below zero through it.
 */
package me.selsarel.lands.economy;

import java.util.UUID;

import me.selsarel.lands.common.LandsLogger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Economy whose balance is an online player's experience level, so only whole levels are paid and
 * taken. Banks are not supported.
 */
public class BankEconomyAdapter extends EconomyProvider {

    @Override
    @NotNull
    public String getName() {
        // Built from the name of the plug-in that LandsLogger holds, with _Experience appended.
        return LandsLogger.getInstance().getPlugin().getName() + "_Experience";
    }

    @Override
    public double getBalance(@NotNull UUID uuid) {
        // Levels are only known for online players, so an offline player's balance is 0.
        Player player = Bukkit.getPlayer(uuid);
        return player == null ? 0D : player.getLevel();
    }

    @Override
    public double getBalance(@NotNull OfflinePlayer player) {
        return getBalance(player.getUniqueId());
    }

    @Override
    public boolean has(@NotNull UUID uuid, double amount) {
        if (amount <= 0D) {
            return true;
        }

        // The amount is truncated, so has(2.9) needs 2 levels.
        return getBalance(uuid) >= (int) amount;
    }

    @Override
    public boolean has(@NotNull OfflinePlayer player, double amount) {
        return has(player.getUniqueId(), amount);
    }

    @Override
    public boolean give(@NotNull UUID uuid, double amount) {
        if (amount <= 0D) {
            return true;
        }

        Player player = Bukkit.getPlayer(uuid);
        if (player == null) {
            return false;
        }

        // Example: a level 5 player given 2.7 ends at level 7, since the fraction is dropped.
        player.setLevel(player.getLevel() + (int) amount);
        return true;
    }

    @Override
    public boolean give(@NotNull OfflinePlayer player, double amount) {
        return give(player.getUniqueId(), amount);
    }

    @Override
    public boolean take(@NotNull UUID uuid, double amount) {
        if (amount <= 0D) {
            return true;
        }

        Player player = Bukkit.getPlayer(uuid);
        // Together with the has check this refuses taking 3 levels from a level 2 player, so
        // setLevel never gets a negative value here.
        if (player == null || !has(uuid, amount)) {
            return false;
        }

        player.setLevel(player.getLevel() - (int) amount);
        return true;
    }

    @Override
    public boolean take(@NotNull OfflinePlayer player, double amount) {
        return take(player.getUniqueId(), amount);
    }

    @Override
    public boolean bankCreate(@NotNull String identifier, @NotNull OfflinePlayer owner) {
        // Always false, so no bank exists for bankDeposit to pay into either.
        return false;
    }

    @Override
    public boolean bankDeposit(@NotNull String identifier, double deposit) {
        return false;
    }
}
