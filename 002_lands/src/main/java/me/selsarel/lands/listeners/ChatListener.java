/*
 * Moves chat from players who have a chat mode set out of public chat and into a land or nation
 * channel. For such players the event is cancelled and blanked. The target is resolved from the
 * land they are editing, then handed to ChatCommand.sendChatMessage. For everyone else, players
 * who have a chat mode can optionally be removed from the public recipient list.
 */
package me.selsarel.lands.listeners;

import me.selsarel.lands.command.ChatCommand;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.api.player.chat.ChatMode;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatListener extends AbstractSignListener implements Listener {
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent e) {
        final String msg = e.getMessage();
        final Player player = e.getPlayer();

        final LandPlayerBase lPlayer = LandManager.getPlayerData(player.getUniqueId());
        // A non-null chat mode means the message belongs to a channel, so cancelling it and
        // clearing its text keeps it out of public chat.
        if (lPlayer != null && lPlayer.getChatMode() != null) {
            e.setCancelled(true);
            e.setMessage("");
            final ClaimedLand land = lPlayer.getEditLandFor(false);

            if (land == null) {
                // Only the prefix differs: NATION mode sends "nations.chat.none" and suggests
                // "nations chat", and any other mode sends "chat.none" and suggests "lands chat".
                final boolean nationChat = lPlayer.getChatMode() == ChatMode.NATION;

                lPlayer.sendMessage((nationChat ? "nations." : "") + "chat.none",
                        new String[]{"{cmd}"},
                        new String[]{nationChat ? "nations chat" : "lands chat"});
                return;
            }

            AbstractMemberHolder holder;

            // In NATION mode the channel is the land's nation, so a land that belongs to no nation
            // has no channel.
            if (lPlayer.getChatMode() == ChatMode.NATION) {
                NationImpl nation = land.getNation();

                if (nation == null) {
                    lPlayer.sendMessage("nations.chat.none", new String[]{"{cmd}"}, new String[]{"nations chat"});
                    return;
                }

                holder = nation;
            } else {
                holder = land;
            }

            ChatCommand.sendChatMessage(holder, player.getUniqueId(), msg);
        } else {
            // With mute-global enabled, public messages are hidden from every recipient who has a
            // chat mode set.
            if (LandsConfig.getInstance().getBoolean("land.chat.mute-global")) {
                e.getRecipients().removeIf((player1) -> {
                    return LandManager.getLandPlayer(player1).getChatMode() != null;
                });
            }
        }
    }
}
