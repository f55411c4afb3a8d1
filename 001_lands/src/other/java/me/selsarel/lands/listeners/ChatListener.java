/*
 * Diverts chat from players who have a land or nation chat mode set: their public message is
 * cancelled and blanked, and the text is sent to that land or nation through a scheduled task. The
 * target comes from the player's edit land, and nation mode needs that land to belong to a nation.
 * When no chat mode is set and land.chat.mute-global is enabled, players who have a chat mode are
 * removed from the public message's recipients.
 */
package me.selsarel.lands.listeners;

import me.selsarel.lands.api.events.LandChatEvent;
import me.selsarel.lands.api.player.chat.ChatMode;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.utils.LandsLog;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatListener extends LandsListener implements Listener {
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onAsyncChat(AsyncPlayerChatEvent e) {
        String message = e.getMessage();
        Player p = e.getPlayer();

        // Only loaded player data is used here, so players without loaded data chat normally.
        me.selsarel.lands.command.map.user.PlayerLandData data = LandsManager.getPlayerDataIfPresent(p.getUniqueId());
        if (data != null && data.getChatMode() != null) {
            e.setCancelled(true);
            e.setMessage("");

            ClaimedLand land = data.findEditLand(false);
            if (land == null) {
                // Nation mode looks up "nations.chat.none", and land mode looks up "chat.none".
                data.sendNotice((data.getChatMode() == ChatMode.NATION ? "nations." : "") + "chat.none");
                return;
            }

            AbstractMemberHolder holder;
            if (data.getChatMode() == ChatMode.NATION) {
                if (land.nation == null) {
                    data.sendNotice("nations.chat.none");
                    return;
                } else {
                    holder = land.nation;
                }
            } else {
                holder = land;
            }

            // The message was read before it was blanked, so the original text is what the land or
            // nation receives.
            LandsLog.getScheduler().runTask(() -> holder.sendMessage(p.getUniqueId(), message, LandChatEvent.MessageSource.MINECRAFT));
        } else if (LandsConfig.getInstance().getBoolean("land.chat.mute-global")) {
            // Recipients with any chat mode set stop seeing public chat while the config option is
            // on.
            e.getRecipients().removeIf(player -> LandsManager.getPlayerData(player).getChatMode() != null);
        }
    }
}
