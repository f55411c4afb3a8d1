/*
 * Deposits money from the sender into a land's bank, capped at the space left below the bank's
 * maximum. The amount and an optional land are parsed from the arguments; without a land, the
 * sender's edit land is used. Only an OnlineLandPlayer has a personal account. For them the amount
 * is clamped and normalized, or taken as their whole balance when missing, and checked against
 * their funds. A cancellable event runs before money moves, and a real balance change adds an
 * inbox message and recalculates the land.
 */
package me.selsarel.lands.command.land;

import me.selsarel.lands.Lands;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.command.argument.InputArguments;
import me.selsarel.lands.impl.inbox.LandsInboxMessage;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.player.OnlineLandPlayer;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.util.EconomyUtils;
import me.selsarel.lands.api.events.land.bank.LandBankDepositEvent;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.integration.economy.LandsEconomy;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DepositCommand extends NationCommandBase {

    public DepositCommand() {
        super("deposit", true);

        addArguments(
                new ArgumentRegistry(InputArguments.FUNDS),
                new ArgumentRegistry(InputArguments.PLAYER_LAND).setRequired(false)
        );
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        LandPlayerBase landPlayer = database.getSenderPlayer(sender);
        @Nullable Double input;

        try {
            // A null result means no amount was given. A parse exception ends the command.
            input = (Double) parseArgument(sender, args, 0);
        } catch (InvalidInputException e) {
            return false;
        }

        final @Nullable ClaimedLand land;

        try {
            land = (ClaimedLand) parseArgument(sender, args, 1);
        } catch (InvalidInputException e) {
            return false;
        }

        ClaimedLand targetLand;
        if (land == null) {
            // With no land argument, the sender's edit land is used; if there is none, the command
            // stops here.
            targetLand = landPlayer.getEditLandOrNull();

            if (targetLand == null) {
                return false;
            }
        } else {
            targetLand = land;
        }

        LandsEconomy economy = Lands.getPlugin().getEconomy();
        // Only an online player is charged. For any other sender no money leaves a personal
        // account, and a missing amount ends the command below.
        boolean hasAccount = landPlayer instanceof OnlineLandPlayer;

        if (hasAccount) {
            Player player = landPlayer.getPlayer();

            if (input != null) {
                // A negative amount becomes 0 before normalizing. A missing amount means the
                // player's whole balance.
                input = economy.normalize(Math.max(input, 0.0D));
            } else {
                input = economy.getBalance(player);
            }
        }

        if (input == null) {
            return false;
        }

        boolean partly = false;
        double balance = targetLand.getBalance();
        double maxBalance = targetLand.getMaxBankBalance();
        // Example: max 1000, balance 900, input 250 gives freeSpace 100, cost 100 and partly true.
        // A balance already above the max gives freeSpace 0.
        double freeSpace = Math.max(maxBalance - balance, 0);
        double cost;

        if (input > freeSpace) {
            cost = freeSpace;
            partly = true;
        } else {
            cost = input;
        }

        if (hasAccount) {
            Player player = landPlayer.getPlayer();
            // Checks the capped cost, not the original input.
            if (!Lands.getPlugin().getEconomy().has(player, cost)) {
                EconomyUtils.createPersonalFailure(landPlayer, cost).send(landPlayer);
                return false;
            }
        }

        // A true result from fireEvent stops the deposit before any money moves.
        if (EventManager.fireEvent(new LandBankDepositEvent(targetLand, landPlayer, cost))) {
            return false;
        }

        if (hasAccount) {
            // The player is charged before the bank is credited.
            Lands.getPlugin().getEconomy().take(landPlayer.getPlayer(), cost);
        }

        boolean modified;

        // A zero cost, from a full bank or a zero amount, skips modifyBalance, so no inbox message
        // or recalculation follows.
        if (cost > 0) {
            modified = targetLand.modifyBalance(cost, false);
        } else {
            modified = false;
        }

        String newBalanceText = NumberFormatter.format(targetLand.getBalance());
        String costText = NumberFormatter.format(cost);

        // The partial message also shows the bank maximum and the amount originally asked for.
        if (partly) {
            landPlayer.sendMessage("deposit.partly",
                    new String[]{"{cost}", "{bank}", "{land}", "{max}", "{input}"},
                    new String[]{costText, newBalanceText, targetLand.getColorName(), NumberFormatter.format(maxBalance), NumberFormatter.format(input)});
        } else {
            landPlayer.sendMessage("deposit.success", new String[]{"{cost}", "{bank}", "{land}"},
                    new String[]{costText, newBalanceText, targetLand.getColorName()});
        }

        // A trailing "-u" argument calls update() on the player, but only for account holders.
        if (hasAccount && args[args.length - 1].equalsIgnoreCase("-u")) {
            landPlayer.update();
        }

        if (modified) {
            targetLand.addInboxMessage(
                    new LandsInboxMessage(InboxCategory.ECONOMY, "economy.bank.deposit",
                            new String[]{"{0}", "{1}", "{2}"}, new String[]{sender.getName(), costText, newBalanceText}, false), true, landPlayer);

            targetLand.calculateAndPublish();
        }
        return true;
    }
}
