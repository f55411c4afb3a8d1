/*
 * Toggles a player's nation chat mode, or sends one message to a nation's chat. With no arguments
 * the mode flips between NATION and off. Otherwise the words after an optional leading nation name
 * form the message, which goes to the shared chat sender for that nation.
 */
package me.selsarel.lands.command.nation;

import me.selsarel.lands.api.player.chat.ChatMode;
import me.selsarel.lands.command.argument.NationArguments;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class ChatCommand extends NationCommand {

    public ChatCommand() {
        super("chat", true);
        addArguments(new ArgumentRegistry(NationArguments.adminNationArg).setRequired(false));
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        LandPlayerBase landPlayer = database.getSenderPlayer(sender);

        // Calling again while in NATION mode clears the mode to null rather than switching to
        // another mode.
        if (args.length == 0) {
            if (landPlayer.getChatMode() != ChatMode.NATION) {
                landPlayer.setChatMode(ChatMode.NATION);
                landPlayer.sendMessage("nations.chat.activated");
            } else {
                landPlayer.setChatMode(null);
                landPlayer.sendMessage("nations.chat.deactivated");
            }

            return true;
        }

        int argStart = 0;
        NationImpl nation;
        // The first word counts as a nation name only when there are at least two arguments and a
        // nation by that name exists; otherwise every word is message text for the player's own
        // nation, so "hello there" goes to the own nation when no nation is named "hello".
        if (args.length > 1) {
            nation = database.getNationByName(args[0]);
            if (nation == null) {
                nation = getNation(landPlayer);
                if (nation == null) {
                    return false;
                }
            } else {
                argStart = 1;
            }

            // The player must be trusted in the nation; this runs for a named nation and for the
            // fallback alike.
            if (!nation.isTrusted(landPlayer)) {
                landPlayer.sendMessage("nations.general.no-member", new String[]{"{nation}"}, new String[]{nation.getColorName()});
                return false;
            }
        } else {
            nation = getNation(landPlayer);
            if (nation == null) {
                return false;
            }
        }

        StringBuilder message = new StringBuilder();


        for (int i = argStart; i < args.length; i++) {
            // Each word gets a leading space, so the arguments "Foo", "hi", "all", with Foo a
            // nation, give " hi all".
            message.append(" ").append(args[i]);
        }

        if (message.length() == 0) {
            sendUsage(sender);
            return false;
        }

        me.selsarel.lands.command.ChatCommand.sendChatMessage(nation, landPlayer.getUUID(), message.toString());
        return true;
    }
}
