/*
 * Handles nation chat. With no arguments it toggles the player's chat mode between nation chat and
 * none. With arguments it sends them as one message to a nation. If there are two or more words
 * and the first is a known nation name, that nation is used and the name is dropped from the
 * message. Otherwise the player's own nation is used.
 */
package me.selsarel.lands.command;

import me.selsarel.lands.api.events.LandChatEvent;
import me.selsarel.lands.api.player.chat.ChatMode;
import me.selsarel.lands.nation.argument.NationArguments;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.framework.command.handler.argument.CommandArgument;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class ChatCommand extends NationCommand {
    public ChatCommand() {
        super("chat", true);
        addArguments(new CommandArgument[]{
                new CommandArgument(NationArguments.adminNationArgument).setRequired(false)
        });
    }

    @Override
    public boolean execute(@NotNull final CommandSender sender, final String[] arguments) {
        final PlayerLandData pl = database.getLandPlayer(sender);

        if (arguments.length == 0) {
            // Any mode other than NATION, including null, switches to nation chat; a second call
            // sets the mode back to null.
            if (pl.getChatMode() != ChatMode.NATION) {
                pl.setChatMode(ChatMode.NATION);
                pl.sendMessage("nations.chat.activated");
            } else {
                pl.setChatMode(null);
                pl.sendMessage("nations.chat.deactivated");
            }
        } else {
            final NationImpl nation;
            int start = 0;

            // A single word is always taken as message text and is never looked up as a nation
            // name.
            if (arguments.length > 1) {
                final NationImpl parsed = database.getNationByName(arguments[0]);

                // An unknown first word falls back to the player's own nation, and start stays 0,
                // so that word is kept in the message.
                if (parsed == null) {
                    final NationImpl own = getPlayerNation(pl);
                    if (own == null) return false;
                    nation = own;
                } else {
                    start = 1;
                    nation = parsed;
                }

                // The trust check runs only on the multi-word path; a one-word message to the
                // player's own nation skips it.
                if (!nation.isTrusted(pl)) {
                    pl.sendMessage("nations.general.no-member", new String[]{"{nation}"}, new String[]{nation.getColorName()});
                    return false;
                }
            } else {
                final NationImpl own = getPlayerNation(pl);
                if (own == null) return false;
                nation = own;
            }

            final StringBuilder message = new StringBuilder();

            for (int i = start; i < arguments.length; i++) {
                // Each word is prefixed with a space, so the message starts with one; for example,
                // with start 1 and arguments Foo, hi, there, the text is " hi there".
                message.append(" ").append(arguments[i]);
            }

            if (message.length() == 0) {
                sendUsage(sender);
                return false;
            }

            nation.sendMessage(pl.getUID(), message.toString(), LandChatEvent.MessageSource.MINECRAFT);
        }

        return true;
    }
}
