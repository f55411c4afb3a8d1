/*
 * Gives a player a numbered permission node of the form permission.value. It does this through the
 * permission-limits handler directly or, when that handler is command-based, by running configured
 * console commands. In the command path the add command runs first on a scheduled task, and the
 * previous numbered node is removed only if the add is judged successful.
 */
package me.selsarel.lands.util;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.permission.limit.PermissionLimits;
import me.selsarel.lands.settings.LandsConfig;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PermissionUtil {

    public static boolean grantTemporaryPermission(Player player, String permission, int oldValue, int newValue) {
        PermissionLimits handler = LandsLogger.getCore().getPermissionLimits();

        if (!handler.isCommandBased()) {
            // the handler applies the permission itself
            handler.setPermission(player.getUniqueId(), permission, oldValue, newValue);
        } else {
            LandsConfig config = LandsConfig.getInstance();
            String command = config.getString("command.permission-plugin.add");
            // The {permission} placeholder gets the node plus the new value, so permission "perm"
            // with newValue 5 becomes "perm.5".
            command = StringUtils.replaceEach(command,
                new String[]{"{player}", "{uuid}", "{permission}"},
                new String[]{player.getName(), player.getUniqueId().toString(), permission + "." + newValue});
            String finalCommand = command;

            LandsLogger.getScheduler().runTask(() -> {
                // the commands are dispatched in a scheduled task
                boolean success = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCommand);

                // A false dispatch result does not count as failure by itself; the player's own
                // permission check decides instead.
                if (!success) {
                    // fall back to checking whether the permission was applied
                    success = player.hasPermission(permission + "." + newValue);
                }

                // Removal is skipped when the two values match or oldValue is 0; with oldValue 3
                // and newValue 5, "perm.3" is removed after "perm.5" is added.
                if (success && oldValue != newValue && oldValue != 0) {
                    // remove old permission
                    String removeCommand = config.getString("command.permission-plugin.remove");
                    removeCommand = StringUtils.replaceEach(removeCommand,
                        new String[]{"{player}", "{uuid}", "{permission}"},
                        new String[]{player.getName(), player.getUniqueId().toString(), permission + "." + oldValue});
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), removeCommand);
                }

            });
        }

        // Both branches return true, even though the scheduled command may not have run yet.
        return true;
    }
}
