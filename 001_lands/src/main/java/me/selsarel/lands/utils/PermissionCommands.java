/*
 * Grants a numbered permission to a player, written as the permission plus "." plus the target
 * number, either through console commands for an external permission plugin built from configured
 * templates with player name, UUID and permission filled in, or through the plugin's own
 * permission handler. The method always reports true.
 */
package me.selsarel.lands.utils;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.core.LandsLog;
import me.selsarel.lands.core.permissions.handler.PermissionHandler;

public class PermissionCommands {

    public static boolean togglePermission(Player player, String permission, int from, int to) {
        final PermissionHandler loader = LandsLog.getLands().getPermissionHandler();

        if (loader.usesPermissionPlugin()) {
            LandsConfig config = LandsConfig.getInstance();
            String command_add = StringUtils.replaceEach(config.getString("command.permission-plugin.add"),
                    new String[]{"{player}", "{uuid}", "{permission}"}, new String[]{player.getName(), player.getUniqueId().toString(), permission + "." + to});

            // The commands run in a scheduled task; the old number is removed only when adding
            // succeeded or the player already holds the new node, and only if from is nonzero and
            // differs from to, e.g. from 10 to 20 adds ".20" and then removes ".10".
            LandsLog.getScheduler().runTask(() -> {
                if (Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command_add) || player.hasPermission(permission + "." + to)) {
                    if (from != to && from != 0) {
                        String command_remove = StringUtils.replaceEach(config.getString("command.permission-plugin.remove"),
                                new String[]{"{player}", "{uuid}", "{permission}"}, new String[]{player.getName(), player.getUniqueId().toString(), permission + "." + from});

                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command_remove);
                    }
                }
            });
        } else {
            //use lands permission handler
            loader.setPermission(player.getUniqueId(), permission, from, to);
        }

        return true;
    }
}
