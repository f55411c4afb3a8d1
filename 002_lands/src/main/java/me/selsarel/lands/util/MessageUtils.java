/*
 * Sends console and player messages: a first-run notice, limit display, argument trimming and
 * localized broadcasts. broadcast runs asynchronously, first firing a BroadcastEvent whose
 * callback renders the message for each recipient, then sending it to each player in the list.
 */
package me.selsarel.lands.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Vector;
import java.util.function.Function;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.common.message.Message;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.common.message.type.ChatMessage;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.BroadcastEvent;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.jetbrains.annotations.Nullable;

public class MessageUtils {

    public static void sendFirstRunInfo() {
        final ConsoleCommandSender console = Bukkit.getConsoleSender();
        // The § sequences are chat color codes.
        console.sendMessage("§8[§aLands§8] §eIt seems like this is your first time using Lands. Here is some information to get you started:");
        console.sendMessage("§eSetup: " + WikiLinks.getWikiUrl(Lands.getPlugin(), "Installation"));
        console.sendMessage("§eEncountering issues or having questions? Let us know on Discord: " + WikiLinks.DISCORD);
        console.sendMessage(" ");
    }

    public static String formatLimit(final int limit, final GuiLocale messages) {
        // Values above 10000 show as the localized unlimited text, e.g. 10000 prints "10000" and
        // 10001 prints unlimited.
        return limit <= 10000 ? String.valueOf(limit) : messages.getString("value.unlimited");
    }

    public static void broadcast(final Collection<? extends LandPlayer> list, final BroadcastEvent.Category category,
                                 final String message, final String[] placeholders, final Function<LandPlayer, String[]> placeholdersFunction) {
        LandsLogger.getScheduler().runTaskAsynchronously(() -> {
            // The callback renders in the recipient's own message set; the recipient may be null,
            // and a missing message key throws NullPointerException naming the key.
            EventManager.callEvent(new BroadcastEvent(list, category, message, (request) -> {
                final @Nullable LandPlayer landPlayer = request.getRecipient();
                final Messages messages = Messages.getMessages(landPlayer);
                final Message msg = Objects.requireNonNull(messages.getMessage(message), "message doesn't exist: " + message);
                String s = msg.format(request.getEnvironment(), placeholders, placeholdersFunction.apply(landPlayer));

                if (msg instanceof ChatMessage) {
                    if (((ChatMessage) msg).hasPrefix()) {
                        // Chat messages with a prefix have it cut by its length, so event
                        // listeners get the text without the prefix.
                        s = s.substring(messages.prefix.length());
                    }
                }

                return s;
            }));

            // Sending happens after the event in the same async task, whatever listeners did, with
            // per-player placeholder values from the same function.
            list.forEach((p) -> {
                p.sendMessage(message, placeholders, placeholdersFunction.apply(p));
            });
        });
    }

    /**
     * Copies the array and removes its first element, e.g. {"a","b","c"} gives {"b","c"}; an empty
     * array makes Vector.remove throw ArrayIndexOutOfBoundsException.
     */
    public static String[] dropFirst(final String[] args) {
        final Vector<String> list = new Vector<>();
        list.addAll(Arrays.asList(args));
        list.remove(0);
        return list.toArray(new String[0]);
    }

}
