/*
 * Tracks per-player action cooldowns for the PlayerCooldown values. updateCooldownTimes loads each
 * value's length from config, saveCooldown records a start in the database, and getRemaining
 * measures from that start. The two check methods block an action while time remains unless the
 * player holds the cooldown's bypass permission. They report the remaining time either as a chat
 * message or as feedback in a menu slot.
 */
package me.selsarel.lands.role;

import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.config.WarConfig;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.utils.gui.menu.base.Menu;
import me.selsarel.lands.utils.helper.TimeUtil;

import org.bukkit.entity.Player;

public class Cooldowns {

    public static void updateCooldownTimes() {
        for (PlayerCooldown cooldown : PlayerCooldown.values()) {
            // The config type picks which config holds the duration, looked up by the value's
            // optionKey; any type other than wars and nations falls back to the main lands config.
            switch (cooldown.getConfigType()) {
                case WARS:
                    cooldown.setTime(WarConfig.getInstance().getDuration(cooldown.optionKey));
                    break;
                case NATIONS:
                    cooldown.setTime(me.selsarel.lands.nations.NationsModule.getInstance().getDuration(cooldown.optionKey));
                    break;
                default:
                    cooldown.setTime(LandsConfig.getInstance().getDuration(cooldown.optionKey));
                    break;
            }
        }
    }

    public static boolean checkCooldown(PlayerCooldown cooldown, PlayerLandData landPlayer) {
        if (!isReady(cooldown, landPlayer.getUID()) && !landPlayer.hasPermission(cooldown.getBypass())) {
            landPlayer.sendMessage("general.action-cooldown", new String[]{"{time}", "{bypass}"}, new String[]{TimeUtil.formatTime(landPlayer, getRemaining(cooldown, landPlayer.getUID())), cooldown.getBypass()});
            return false;
        }

        return true;
    }

    public static boolean checkCooldownMenu(PlayerCooldown cooldown, PlayerLandData landPlayer, Menu menu, int slot) {
        if (!isReady(cooldown, landPlayer.getUID()) && !landPlayer.hasPermission(cooldown.getBypass())) {
            // The remaining time is wrapped in a supplier instead of being formatted up front.
            me.selsarel.lands.utils.gui.item.status.failure.FailureFeedback.show(menu, "failure_cooldown", slot, new String[]{"{time}"}, () -> new String[]{TimeUtil.formatTime(landPlayer, getRemaining(cooldown, landPlayer.getUID()), 1, false)}, null, null);
            return false;
        }

        return true;
    }

    public String getBypassPermission() {
        return "lands.bypass.cooldown." + this.toString();
    }

    public static boolean isReady(PlayerCooldown cooldown, UUID uuid) {
        return getRemaining(cooldown, uuid) == 0L;
    }

    public static long getRemaining(PlayerCooldown cooldown, UUID uuid) {
        // Negative results clamp to zero: with a length of 60 and 45 elapsed, 15 remains; with 90
        // elapsed it is 0 and isReady is true.
        long remaining = cooldown.getTime() - TimeUtil.getElapsed(Lands.getPlugin().getDatabase().getCooldownStart(uuid, cooldown), "s");
        return remaining > 0L ? remaining : 0L;
    }

    public static void saveCooldown(PlayerCooldown cooldown, Player player) {
        // A zero length needs no start: getRemaining then gives 0 for any non-negative elapsed
        // time, so the player is always ready.
        if (cooldown.getTime() == 0L) return;
        Lands.getPlugin().getDatabase().saveCooldown(player.getUniqueId(), cooldown);
    }
}
