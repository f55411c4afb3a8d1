/*
 * Grants and revokes numbered permission nodes, such as "node.5", by running the console commands
 * configured under "command.permission-plugin". applyPermissionChange passes work to the inherited
 * updatePermissions only when the updater was built with enabled set. updatePermission grants the
 * new node and revokes the old one.
 */
package me.selsarel.lands.landview;

import java.util.Map;

import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.utils.tasks.PermissionValueUpdater;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class FlyPermissionUpdater extends PermissionValueUpdater {
   private final boolean enabled;

   public FlyPermissionUpdater(Map<String, Long> options, boolean enabled) {
      super(options);
      this.enabled = enabled;
      // Runs after enabled is assigned, so the flag already holds its final value when initialize
      // executes.
      this.initialize();
   }

   @Override
   protected void applyPermissionChange(PlayerData value, @NotNull Player p) {
      if (this.enabled) {
         this.updatePermissions(value, p);
      }

   }

   @Override
   protected boolean updatePermission(Player p, String permission, long oldValue, long changeValue) {
      // Grants the new permission node and revokes the previous one if it differs
      LandsConfig config = LandsConfig.getInstance();
      String add = config.getString("command.permission-plugin.add");
      // Placeholders are filled in one pass; with permission "node" and changeValue 5,
      // {permission} becomes "node.5".
      add = StringUtils.replaceEach(add, new String[]{"{player}", "{uuid}", "{permission}"}, new String[]{p.getName(), p.getUniqueId().toString(), permission + "." + changeValue});
      boolean changed = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), add);
      // A dispatch that reports failure is tolerated if the player already holds the new node;
      // only when both fail does the update count as unsuccessful.
      if (!changed && !p.hasPermission(permission + "." + changeValue)) {
         return false;
      } else if (oldValue != changeValue && oldValue != 0L) {
         String remove = config.getString("command.permission-plugin.remove");
         String executed = StringUtils.replaceEach(remove, new String[]{"{player}", "{uuid}", "{permission}"}, new String[]{p.getName(), p.getUniqueId().toString(), permission + "." + oldValue});
         Bukkit.dispatchCommand(Bukkit.getConsoleSender(), executed);
         return true;
      } else {
         // Reached when the value is unchanged or the old value is 0, so old 0 and new 5 gives
         // true, and 5 to 5 gives false.
         return oldValue != changeValue;
      }
   }
}
