/*
 * Sends plugin messages: a console greeting on first use, a limit formatter, and an asynchronous
 * broadcast that fires a BroadcastEvent and then messages each player. It also drops the first
 * element of an argument array.
 */
package me.selsarel.lands.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Vector;
import java.util.function.Function;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.BroadcastEvent;
import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.enchant.MessageConfig;
import me.selsarel.lands.common.links.WebLinks;
import me.selsarel.lands.common.messages.Messages2;
import me.selsarel.lands.common.util.EventBus;
import me.selsarel.lands.data.AbstractLandsStorage;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class MessageHelper {

    public static void sendFirstTimeInfo() {
        ConsoleCommandSender sender = Bukkit.getConsoleSender();
        sender.sendMessage("§8[§aLands§8] §eIt seems like this is your first time using Lands. Here is some information to get you started:");
        sender.sendMessage("§eSetup: " + WebLinks.getLink(Lands.getPlugin(), "Installation"));
        sender.sendMessage("§eEncountering issues or having questions? Let us know on Discord: " + WebLinks.discord);
        sender.sendMessage(" ");
    }

    public static String formatLimit(int limit, MessageConfig<?, ?, ?, ?> lang) {
        // Limits up to 10000 print as the number and larger ones as the "value.unlimited" text, so
        // 10000 shows "10000" and 10001 shows the unlimited text.
        return limit <= 10000 ? String.valueOf(limit) : lang.getString("value.unlimited");
    }

    public static void broadcastMessage(Collection<Player> players, String messageNode, String[] placeholders, Function<Player, String[]> values) {
        // The whole broadcast runs off the main thread, and the event is fired before any player
        // is messaged.
        LandsLog.getScheduler().runTaskAsynchronously(() -> {
            // fire event
            EventBus.call(new BroadcastEvent(players, messageNode, player -> {
                Messages2 config = Messages2.forPlayer(player);
                // Formats the node in the given player's language and cuts the first prefix-length
                // characters off. A missing node throws NullPointerException naming the node.
                return Objects.requireNonNull(config.get(messageNode), "message doesn't exist: " + messageNode).format(placeholders, values.apply(player)).substring(config.prefix.length()); // remove prefix
            }));

            AbstractLandsStorage database = Lands.getPlugin().getDatabase();
            // Each player gets the node with their own values. values.apply runs again here, so
            // the function can be called twice per player.
            players.forEach(player -> database.getPlayerOrDefault(player).sendMessage(messageNode, placeholders, values.apply(player)));
        });
    }

    public static String[] removeFirstArg(String[] arguments) {
        Vector<String> args = new Vector<>();
        args.addAll(Arrays.asList(arguments));
        // Vector.remove(0) throws ArrayIndexOutOfBoundsException for an empty array; for {"a","b"}
        // the result is {"b"}.
        args.remove(0);

        return args.toArray(new String[0]);
    }

}
