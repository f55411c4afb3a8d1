/*
 * Grants progress-based permission tiers by running console commands taken from the config.
 * Level-ups apply rewards only when grantPermissions is set. updatePermission adds the permission
 * with the new progress appended, then removes the previous tier's permission once the add has
 * taken effect.
 */
package me.selsarel.lands.permissions;

import java.util.Map;

import me.selsarel.lands.core.common.ProgressConfig;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.player.PlayerInfo;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class PermissionPluginIntegration extends ProgressConfig {

    private final boolean grantPermissions;

    public PermissionPluginIntegration(Map<String, Long> progress, boolean grantPermissions) {
        super(progress);
        this.grantPermissions = grantPermissions;
        this.load();
    }

    @Override
    protected void onLevelUp(PlayerInfo playerInfo, @NotNull Player player) {
        if (grantPermissions) {
            applyRewards(playerInfo, player);
        }
    }

    @Override
    protected boolean updatePermission(Player player, String permission, long progressOld, long progress) {
        boolean changed = false;

        // Add the new permission. It counts as added if the command succeeded or the player already has it.
        final LandsConfig config = LandsConfig.getInstance();
        // The progress value becomes a suffix. For example, permission "lands.claims" at progress
        // 10 becomes "lands.claims.10", and {player} and {uuid} are filled from the player.
        final String addCommand = StringUtils.replaceEach(config.getMessage("command.permission-plugin.add"),
                new String[]{"{player}", "{uuid}", "{permission}"},
                new String[]{player.getName(), player.getUniqueId().toString(), permission + "." + progress});

        // If the command reports failure, the add still counts when the player already has the
        // tiered permission.
        final boolean added = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), addCommand) || player.hasPermission(permission + "." + progress);

        // The old tier is removed only when the add held, the tier changed and the old value is
        // nonzero. So going from 0 to 10 only adds, while going from 5 to 10 also removes
        // "lands.claims.5".
        if (added && (progressOld != progress) && (progressOld != 0)) {

            // Remove old permission.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                    StringUtils.replaceEach(config.getMessage("command.permission-plugin.remove"),
                            new String[]{"{player}", "{uuid}", "{permission}"},
                            new String[]{player.getName(), player.getUniqueId().toString(), permission + "." + progressOld}));
            changed = true;
        }

        // The result is true only when a removal was issued, so a first grant from 0 returns
        // false.
        return changed;
    }

}
