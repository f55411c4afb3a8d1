/*
 * Moves money from a command sender into a land's bank. The amount and land come from the
 * arguments, and the sender's configured edit land is used when no land is given. The amount is
 * capped at the bank's free space, checked against the player's funds and passed through a
 * LandBankDepositEvent. Only then is it taken from the player and added to the land. The sender
 * gets a full or partial success message, and a nonzero deposit is recorded in the land's economy
 * inbox.
 */
package me.selsarel.lands.command.land;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.land.bank.LandBankDepositEvent;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.nation.argument.CommandArgumentType;
import me.selsarel.lands.core.inbox.StoredInboxMessage;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.command.map.user.PlayerUser;
import me.selsarel.lands.utils.EconomyUtils;
import me.selsarel.lands.integration.economy.EconomyIntegration2;
import me.selsarel.lands.utils.command.argument.type.ClaimFlagRef;
import me.selsarel.lands.utils.format.Formatter;
import me.selsarel.lands.utils.misc.EventUtils;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DepositCommand extends LandCommand {

    public DepositCommand() {
        super("deposit", true);
        // Argument 0 is the amount and argument 1 the land, and execute reads them by these
        // positions through parseArg.
        addArgument(new ClaimFlagRef(CommandArgumentType.AMOUNT), new ClaimFlagRef(CommandArgumentType.LAND).optional(false));
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] ss) {
        PlayerLandData playerData = CommandHelper.getLandData(sender);
        // A null amount is allowed here; for a player user it later means the whole balance.
        @Nullable Double d;

        try {
            d = (Double) parseArg(sender, ss, 0);
        } catch (InvalidInputException e) {
            return false;
        }

        @Nullable ClaimedLand land;

        try {
            land = (ClaimedLand) parseArg(sender, ss, 1);
        } catch (InvalidInputException e) {
            return false;
        }

        // Without a land argument the sender's configured edit land is used, and if neither exists
        // the command fails.
        if (land == null) {
            land = playerData.getConfiguredEditLand();

            if (land == null) {
                return false;
            }
        }

        EconomyIntegration2 economy = Lands.getPlugin().getEconomy();
        boolean isPlayerUser = playerData instanceof PlayerUser;

        // Only player users have the amount normalized by the economy and floored at zero, and an
        // omitted amount becomes the player's full balance.
        if (isPlayerUser) {
            Player player = playerData.getPlayer();

            if (d != null) {
                d = economy.normalize(Math.max(d, 0));
            } else {
                d = economy.getBalance(player);
            }
        }

        // A non-player sender who gave no amount has nothing to deposit and stops here.
        if (d == null) {
            return false;
        }

        double bankMax = land.getBankMax();
        // Free space never drops below zero, so a bank already over its maximum yields 0. Example:
        // max 1000, balance 800 and input 500 give max 200, finald 200 and flag true.
        double max = Math.max(bankMax - land.getBalance(), 0);
        final boolean flag;
        final double finald;

        // deposits are capped at the free space left in the bank
        if (d > max) {
            flag = true;
            finald = max;
        } else {
            flag = false;
            finald = d;
        }

        if (isPlayerUser) {
            Player player = playerData.getPlayer();

            // Funds are checked for the capped amount finald, so a request above the free space
            // only needs enough money for what is actually deposited.
            if (!Lands.getPlugin().getEconomy().has(player, finald)) {
                EconomyUtils.notifyInsufficientFunds(playerData, d);
                return false;
            }
        }

        // A true result from EventUtils.call ends the command before any money moves, so the event
        // must stay ahead of take and modifyBalance.
        if (EventUtils.call(new LandBankDepositEvent(land, playerData, finald))) {
            return false;
        }

        if (isPlayerUser) {
            Lands.getPlugin().getEconomy().take(playerData.getPlayer(), finald);
        }

        land.modifyBalance(finald);
        // This is formatted after modifyBalance, so {bank} shows the new balance.
        String s = Formatter.format(land.getBalance());
        String s1 = Formatter.format(finald);

        if (flag) {
            // The partial message also reports the bank maximum and the originally requested
            // amount.
            playerData.sendMessage("deposit.partly", new String[]{"{cost}", "{bank}", "{land}", "{max}", "{input}"}, new String[]{s1, s, land.getColorName(), Formatter.format(bankMax), Formatter.format(d)});
        } else {
            playerData.sendMessage("deposit.success", new String[]{"{cost}", "{bank}", "{land}"}, new String[]{s1, s, land.getColorName()});
        }

        // A zero deposit, as into a full bank, still sends a message but leaves no inbox entry.
        if (finald > 0) {
            land.addInboxMessage(new StoredInboxMessage(InboxCategory.ECONOMY, "economy.bank.deposit", new String[]{"{0}", "{1}", "{2}"}, new String[]{sender.getName(), s1, s}, false), true, playerData.getPlayer());
        }

        // A trailing -u argument, in any letter case, also shows the upkeep notice to player
        // users.
        if (isPlayerUser && ss.length > 0 && ss[ss.length - 1].equalsIgnoreCase("-u")) {
            playerData.sendUpkeepNotice(playerData.getPlayer(), false, true);
        }

        land.setUserInteractionChange();
        return true;
    }
}
