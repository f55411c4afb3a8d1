/*
 * Lets a player either toggle a land chat mode or send one message to a land's members. With no
 * arguments, execute flips the player's chat mode between LAND and none, then saves and publishes
 * the player. With arguments, it picks a target land and joins the remaining words into the
 * message. sendChatMessage delivers the text to the holder's members and, unless the server type
 * is MULTIPAPER, publishes a ChatMessageEvent over Redis.
 */
package me.selsarel.lands.command;

import java.util.UUID;

import me.selsarel.lands.api.events.LandChatEvent;
import me.selsarel.lands.api.player.chat.ChatMode;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.command.ArgumentUtils;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.core.platform.ServerType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.Lands;
import me.selsarel.lands.sync.event.EventKey;
import me.selsarel.lands.sync.event.memberholder.ChatMessageEvent;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class ChatCommand extends NationCommandBase {

    public ChatCommand() {
        super("chat", true);
        addArguments(
                new ArgumentRegistry(
                        CommandArgument.TEXT
                ).setRequired(false));
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String @NotNull [] args) {
        LandPlayerBase landPlayer = database.getSenderPlayer(sender);

        // No text given means toggle. Any mode other than LAND, including null, switches to LAND,
        // and LAND switches back to null.
        if (args.length == 0) {
            if (landPlayer.getChatMode() != ChatMode.LAND) {
                landPlayer.setChatMode(ChatMode.LAND);
                landPlayer.sendMessage("chat.activated");
            } else {
                landPlayer.setChatMode(null);
                landPlayer.sendMessage("chat.deactivated");
            }

            // Runs after either toggle branch, so the new mode is persisted and published
            // whichever way it changed.
            landPlayer.saveAndPublishToRedis();
        } else {
            ClaimedLand land;
            int start;

            // With two or more words, the first may name a land. For example, "chat Farm hello"
            // targets Farm and starts the message at index 1. "chat hi there", with no land named
            // hi, falls back to the player's edit land and keeps the text from index 0.
            if (args.length > 1) {
                land = database.getLandByName(args[0]);

                if (land == null) {
                    land = landPlayer.getEditLandFor(true);

                    if (land == null) {
                        return false;
                    }

                    start = 0;
                } else {
                    start = 1;
                }

                // Trust is checked for both the named land and the fallback edit land.
                if (!land.isTrusted(landPlayer.getUID())) {
                    landPlayer.sendMessage("general.noaccess.position.untrusted",
                            new String[]{"{land}"},
                            new String[]{land.getColorName()});
                    return false;
                }
            } else {
                // A single word is always message text, even if it matches a land name.
                land = landPlayer.getEditLandFor(true);

                if (land == null) {
                    return false;
                }

                start = 0;
            }

            String msg = ArgumentUtils.joinFrom(args, start);

            // An empty joined message shows usage instead of sending anything.
            if (msg.isEmpty()) {
                sendUsage(sender);
                return false;
            }

            sendChatMessage(land, landPlayer.getUUID(), msg);
        }

        return true;
    }

    /**
     * Public entry point used by execute. It delivers the message locally with MINECRAFT as the
     * source before any forwarding.
     */
    public static void sendChatMessage(@NotNull AbstractMemberHolder holder, UUID uuid, String msg) {
        holder.sendMessage(uuid, msg, LandChatEvent.MessageSource.MINECRAFT);

        // Forward the message to other servers unless they share state already
        if (LandsLogger.getInstance().getServerType() != ServerType.MULTIPAPER) {
            Lands.getPlugin().getRedis().publish(EventKey.MEMBERHOLDER_CHAT, new ChatMessageEvent(holder, uuid, msg));
        }
    }
}
