/*
 * Static helpers for per-player action cooldowns. loadCooldowns reads each cooldown's length from
 * the config chosen by its config type; it must run before the checks, which compare that length
 * with the seconds elapsed since the stored timestamp. The check methods let players holding the
 * bypass permission through. Otherwise they report the remaining time as a chat message or as a
 * menu failure. saveCooldown records a new timestamp unless the cooldown length is zero.
 */
package me.selsarel.lands.roles;

import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.Config;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.settings.nation.NationConfig;

import org.bukkit.entity.Player;

public class Cooldowns {

    public static void loadCooldowns() {
        for (PlayerCooldown cooldown : PlayerCooldown.values()) {
            switch (cooldown.getConfigType()) {
                // WARS cooldowns come from the main config and NATIONS from the nation config;
                // every other type falls back to the lands config.
                case WARS -> cooldown.setTime(Config.getInstance().getLong(cooldown.optionKey));
                case NATIONS -> cooldown.setTime(NationConfig.getInstance().getLong(cooldown.optionKey));
                default -> cooldown.setTime(LandsConfig.getInstance().getLong(cooldown.optionKey));
            }
        }
    }

    public static boolean checkCooldown(PlayerCooldown cooldown, LandPlayerBase player) {
        if (!isReady(cooldown, player.getUID())) {
            // Bypass is only consulted while the cooldown is still running, so permission lookups
            // are skipped for ready players.
            if (!player.checkPermission(cooldown.getBypass())) {
                player.sendMessage("general.action.cooldown", new String[]{"{time}", "{bypass}"}, new String[]{TimeFormatter.formatTime(player, getRemaining(cooldown, player.getUID())), cooldown.getBypass()});
                return false;
            }
        }

        return true;
    }

    public static boolean checkCooldownWithMessage(PlayerCooldown cooldown, LandPlayerBase player, FlagMenu menu, int delay) {
        if (!isReady(cooldown, player.getUID())) {
            if (!player.checkPermission(cooldown.getBypass())) {
                GuiFailureHelper.showFailure(menu, "failure_cooldown", delay,
                        new String[]{"{time}"},
                        () -> new String[]{TimeFormatter.format(player, getRemaining(cooldown, player.getUID()), 1, false)},
                        null,
                        null);

                return false;
            }
        }

        return true;
    }

    public String getBypassPermission() {
        return "lands.bypass.cooldown." + this.toString();
    }

    public static boolean isReady(PlayerCooldown cooldown, UUID uuid) {
        return getRemaining(cooldown, uuid) == 0;
    }

    public static long getRemaining(PlayerCooldown cooldown, UUID uuid) {
        // Elapsed time is measured in seconds. For example, a 60-second cooldown set 45 seconds
        // ago leaves 15, while one set 90 seconds ago gives -30, which is clamped to 0 so isReady
        // returns true.
        long remaining = cooldown.getTime() - TimeFormatter.elapsed(Lands.getPlugin().getDatabase().getCooldownTime(uuid, cooldown), "s");
        return remaining > 0 ? remaining : 0;
    }

    public static void saveCooldown(PlayerCooldown cooldown, Player player) {
        // A zero-length cooldown is never stored; getRemaining already yields 0 for it, so storing
        // would change nothing.
        if (cooldown.getTime() == 0) {
            return;
        }

        Lands.getPlugin().getDatabase().setCooldown(player.getUniqueId(), cooldown);
    }
}
