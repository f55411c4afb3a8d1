/*
 * Moves money from a land's bank to the sender. The land comes from the arguments or the sender's
 * edit land. The sender needs the balance-withdraw flag, and the land must not be at war. A
 * missing amount means the whole bank balance; otherwise the amount is clamped at zero, normalized
 * and must not exceed the balance. After a cancellable event, the bank is debited, a player sender
 * is paid, and a failed payment reverses the debit. On success an inbox message is added and the
 * land is recalculated.
 */
package me.selsarel.lands.command.land;

import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.Lands;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.command.argument.InputArguments;
import me.selsarel.lands.impl.inbox.LandsInboxMessage;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.api.events.land.bank.LandBankWithdrawEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.war.WarState;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WithdrawCommand extends NationCommandBase {

    public WithdrawCommand() {
        super("withdraw", true);

        addArguments(
                new ArgumentRegistry(InputArguments.FUNDS),
                new ArgumentRegistry(InputArguments.PLAYER_LAND).setRequired(false)
        );
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        final @Nullable Double input;

        try {
            input = (Double) parseArgument(sender, args, 0);
        } catch (InvalidInputException e) {
            return false;
        }

        LandPlayerBase landPlayer = database.getSenderPlayer(sender);
        final ClaimedLand land;

        try {
            land = (ClaimedLand) parseArgument(sender, args, 1);
        } catch (InvalidInputException e) {
            return false;
        }

        ClaimedLand targetLand;
        if (land == null) {
            targetLand = landPlayer.getEditLandOrNull();

            if (targetLand == null) {
                return false;
            }
        } else {
            targetLand = land;
        }

        // Passing true lets checkPermission report a missing flag.
        if (!targetLand.checkPermission(landPlayer, Flags.BALANCE_WITHDRAW, true)) {
            return false;
        }

        WarState warState = targetLand.getWarState();

        // While a war state exists, the command refuses and names the enemy.
        if (warState != null) {
            landPlayer.sendMessage("war", new String[]{"{object}", "{enemy}"}, new String[]{targetLand.getColorName(), warState.getEnemy(targetLand).getWarName()});
            return false;
        }

        double cost;

        // Example: a bank of 500 and no amount gives cost 500, and an input of -20 is clamped to
        // 0.
        if (input == null) {
            cost = targetLand.getBalance();
        } else {
            cost = Lands.getPlugin().getEconomy().normalize(Math.max(input, 0));
        }

        // Example: a bank of 300 and a request of 400 sends withdraw.balance with both figures.
        if (targetLand.getBalance() < cost) {
            landPlayer.sendMessage("withdraw.balance",
                    new String[]{"{bank}", "{take}", "{land}"},
                    new String[]{NumberFormatter.format(targetLand.getBalance()), NumberFormatter.format(cost), targetLand.getColorName()});
            return false;
        }

        // A true result from fireEvent stops the withdrawal before the balance changes.
        if (EventManager.fireEvent(new LandBankWithdrawEvent(targetLand, landPlayer, cost))) {
            return false;
        }

        // The bank is debited first, and the player is paid only if that debit succeeded. The
        // console, as in deposit, has no account to pay.
        if (!targetLand.modifyBalance(-cost, false)) {
            landPlayer.sendMessage("withdraw.failed");
            return false;
        }

        if (sender instanceof Player player && !Lands.getPlugin().getEconomy().give(player, cost)) {
            // Credits the same cost back, so a failed payment leaves the bank as it was before the
            // command.
            targetLand.modifyBalance(cost, false);
            landPlayer.sendMessage("withdraw.failed");
            return false;
        }

        // The balance is read after the debit, so the message and inbox entry show the new amount.
        String newBalanceText = NumberFormatter.format(targetLand.getBalance());
        landPlayer.sendMessage("withdraw.success",
                new String[]{"{cost}", "{bank}", "{land}"},
                new String[]{NumberFormatter.format(cost), newBalanceText, targetLand.getColorName()});

        targetLand.addInboxMessage(
                new LandsInboxMessage(InboxCategory.ECONOMY, "economy.bank.withdraw",
                        new String[]{"{0}", "{1}", "{2}"}, new String[]{sender.getName(), NumberFormatter.format(cost), newBalanceText}, false), true, landPlayer);

        // Recalculates and publishes the land only after a completed withdrawal.
        targetLand.calculateAndPublish();
        return true;
    }
}
