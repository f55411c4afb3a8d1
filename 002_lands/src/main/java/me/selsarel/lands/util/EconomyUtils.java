/*
 * Checks, plans and performs payments between players, land balance holders and rent targets
 * through the economy integration, sending localized failure messages to online players.
 * planCharge decides whether a cost comes from the holder (YES), from the player's own balance as
 * a fallback (FALLBACK) or is refused (NO), and chargeMember carries out that plan or a decision
 * the caller already made. getBalance follows the same fallback rule by reporting the higher of
 * the two balances. Rent goes either straight to a target player or, when land.rent.bank is set,
 * is taken from the player and deposited to the land.
 */
package me.selsarel.lands.util;

import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.holders.BalanceHolder;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.result.types.ResultType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.api.framework.economy.EconomyIntegration;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EconomyUtils {

    @Nullable
    public static Player findOnlinePlayer(final CommandSender sender, final UUID uuid) {
        final Player player = Bukkit.getPlayer(uuid);

        if (player == null) {
            Lands.getPlugin().getDatabase().getSenderPlayer(sender).sendMessage(
                    "general.input.offline",
                    new String[]{"{input}"},
                    new String[]{LandsLogger.getInstance().getNameCache().getName(uuid)});
        }

        return player;
    }

    /**
     * Shorthand for the check below with the shortfall message enabled.
     */
    public static boolean charge(final OfflinePlayer player, final double amount) {
        return charge(player, amount, true);
    }

    /**
     * Check whether a player can pay an amount
     *
     * @param player  The player to check
     * @param amount  The amount
     * @param message Whether to tell an online player about missing money
     * @return true if the player has enough money
     */
    public static boolean charge(final OfflinePlayer player, final double amount, final boolean message) {
        // Only checks the personal balance; nothing is withdrawn here. An offline player, or
        // message set to false, gets false without any notice.
        if (!Lands.getPlugin().getEconomy().has(player, amount)) {
            final Player respPlayer = player.getPlayer();

            if (message && respPlayer != null) {
                final LandPlayerBase landPlayer = Lands.getPlugin().getDatabase().getLandPlayer(respPlayer);
                createPersonalFailure(landPlayer, amount).send(landPlayer);
            }

            return false;
        }

        return true;
    }

    /**
     * Gives a failed result with no message for an offline player, a failed result carrying the
     * personal shortfall message when the online player lacks cost, and a success result
     * otherwise.
     */
    public static LandResult getChargeFailure(@NotNull final LandPlayerBase player, final double cost) {
        final Player respPlayer = player.getPlayer();

        if (respPlayer == null || !Lands.getPlugin().getEconomy().has(respPlayer, cost)) {
            if (respPlayer == null) { //player isn't online, created no response.
                return new LandResult(ResultType.FAILURE, null, null, null, false);
            }

            return new LandResult(createPersonalFailure(player, cost), false);
        }

        return new LandResult(ResultType.SUCCESS, null, null, null, true);
    }

    /**
     * Charge a player
     *
     * @param player The player to charge
     * @param amount The amount
     * @return success state
     */
    public static boolean chargeMember(final OfflinePlayer player, final double amount, final MemberHolder land, @Nullable final ChargeResult action) {
        // Turns on both the message and the transaction log; a non-null action skips planning.
        return chargeMember(player, amount, land, action, true, true);
    }

    /**
     * Outcome of planCharge: YES takes the cost from the holder, FALLBACK takes it from the
     * player's personal balance, NO refuses it.
     */
    public enum ChargeResult {
        YES, NO, FALLBACK;
    }

    /**
     * Charge a player
     *
     * @param player The player to charge
     * @param amount The amount
     * @return success state
     */
    public static boolean chargeMember(final OfflinePlayer player, final double amount, final MemberHolder land,
                                       @Nullable ChargeResult action, final boolean message, final boolean transactionLog) {
        // Without a preset decision the plan is computed here, and its message, if any, goes to
        // the player data looked up by UUID.
        if (action == null) {
            final LandResult<ChargeResult> plan = planCharge(player, amount, land);

            if (message) {
                final LandPlayerBase landPlayer = Lands.getPlugin().getDatabase().getPlayerData(player.getUniqueId());
                plan.send(landPlayer);
            }

            action = plan.getValue();
        }

        // Every planCharge branch sets a value, so action is non-null by this point.
        switch (action) {
            case FALLBACK:
                // Takes the cost from the player's own balance; the notice suggests a deposit
                // command built from the raw double, so an amount of 5 appears as 5.0.
                if (Lands.getPlugin().getEconomy().take(player, amount)) {
                    if (message) {
                        final Player respPlayer = player.getPlayer();

                        if (respPlayer != null) { //player took from personal balance.
                            Lands.getPlugin().getDatabase().getLandPlayer(respPlayer).sendMessage(
                                    "general.money.fallback",
                                    new String[]{"{cost}", "{land}", "{cmd}"},
                                    new String[]{
                                            NumberFormatter.format(amount),
                                            land.getColorName(),
                                            "lands deposit " + amount
                                    });
                        }
                    }

                    return true;
                }

                return false;
            case YES:
                // Withdraws from the holder's balance, passing transactionLog through to the
                // integration.
                return Lands.getPlugin().getEconomy().withdraw(player, amount, land, transactionLog);
            case NO:
            // A refused plan charges nothing.
            default:
                return false;
        }
    }

    /**
     * With a bank and personal fallback both enabled, reports the larger of the holder and
     * personal balances, e.g. holder 100 and personal 250 gives 250, the most planCharge could
     * cover through FALLBACK.
     */
    public static double getBalance(final OfflinePlayer player, final BalanceHolder land) {
        final EconomyIntegration eco = Lands.getPlugin().getEconomy();
        final double num = eco.getHolderBalance(player, land);

        if (eco.usesBank() && LandsConfig.getInstance().isBankFallbackPersonal()) {
            return Math.max(num, eco.getBalance(player)); //take the higher value
        } else {
            return num;
        }
    }

    /**
     * Plan how an amount would be charged.
     *
     * @param player The player to charge
     * @param amount The amount
     * @return the planned charge result
     */
    public static LandResult<ChargeResult> planCharge(final OfflinePlayer player, final double amount, final BalanceHolder land) {
        final EconomyIntegration eco = Lands.getPlugin().getEconomy();

        // Inside this branch every plan is NO unless the personal balance can cover the full
        // amount as a fallback.
        if (!eco.hasBalance(player, amount, land)) {
            @Nullable final Player respPlayer = player.getPlayer();

            if (eco.usesBank()) {
                // Fallback needs the whole amount in the personal balance; no split between holder
                // and player is planned.
                if (LandsConfig.getInstance().isBankFallbackPersonal() && eco.has(player, amount)) {
                    return new LandResult<>(ChargeResult.FALLBACK);
                }

                // The bank failure message shows the cost both formatted and raw, plus a deposit
                // command for the exact amount.
                return new LandResult<>(
                        ResultType.FAILURE,
                        "general.money.failure.bank",
                        new String[]{"{cost}", "{value}", "{cmd}"},
                        new String[]{NumberFormatter.format(amount), String.valueOf(amount), "lands deposit " + amount},
                        ChargeResult.NO);
            } else {
                // Without a bank an offline player gets NO silently, while an online one gets the
                // personal shortfall message.
                return respPlayer == null
                        ? new LandResult<>(ChargeResult.NO) : new LandResult<>(createPersonalFailure(Lands.getPlugin().getDatabase().getLandPlayer(respPlayer), amount), ChargeResult.NO);
            }
        }

        // The holder balance covers the amount.
        return new LandResult<>(ChargeResult.YES);
    }

    /**
     * The balance shown is read when the result is created, from the player's online handle.
     */
    public static LandResult createPersonalFailure(final LandPlayerBase landPlayer, final double amount) {
        return new LandResult(
                ResultType.FAILURE,
                "general.money.failure.personal",
                new String[]{"{cost}", "{balance}"},
                new String[]{
                        NumberFormatter.format(amount),
                        NumberFormatter.format(Lands.getPlugin().getEconomy().getBalance(landPlayer.getPlayer()))
                });
    }

    public static boolean payRent(@NotNull final LandPlayerBase landPlayer, final double amount, final OfflinePlayer target, final ClaimedLand land) {
        final EconomyIntegration economy = Lands.getPlugin().getEconomy();

        // When rent goes to the bank, target is ignored and the land receives the money instead.
        if (LandsConfig.getInstance().getBoolean("land.rent.bank")) {
            return payRent(landPlayer, amount, land);
        }

        // Offline players always stop here, because getChargeFailure refuses them.
        if (getChargeFailure(landPlayer, amount).failed(landPlayer)) {
            return false;
        }

        return economy.pay(
                landPlayer.getPlayer(),
                amount,
                target);
    }

    /**
     * Same as below, with messages sent to the player.
     */
    public static boolean payRent(final LandPlayerBase landPlayer, final double amount, final ClaimedLand land) {
        return payRent(landPlayer, amount, land, true);
    }

    public static boolean payRent(@NotNull final LandPlayerBase landPlayer, final double amount, final ClaimedLand land, final boolean message) {
        // An offline player fails here, so take and depositToLand below only ever see an online
        // player.
        if (getChargeFailure(landPlayer, amount).failed(message ? landPlayer : null)) {
            return false;
        }

        // The deposit is made only when the money was taken from the player.
        if (!Lands.getPlugin().getEconomy().take(landPlayer.getPlayer(), amount)) {
            return false;
        }
        // Deposits for the land under its owner's offline player record, whether or not the owner
        // is online.
        Lands.getPlugin().getEconomy().depositToLand(
                Bukkit.getOfflinePlayer(land.getOwnerUID()),
                amount,
                land);

        return true;
    }

}
