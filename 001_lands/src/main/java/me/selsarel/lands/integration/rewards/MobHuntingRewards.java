/*
 * Adds a land role flag that decides whether players get MobHunting rewards for kills in claimed
 * land. The constructor defines and registers the flag, and it defers listener registration until
 * the plugin reports it is loaded. The kill handler then cancels the MobHunting kill event when
 * the killer lacks that flag where the mob died.
 */
package me.selsarel.lands.integration.rewards;

import me.selsarel.lands.Lands;
import me.selsarel.lands.util.LandsLog;
import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.flag.type.role.player.PlayerRoleFlag;

import one.lindegaard.MobHunting.events.MobHuntKillEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

public class MobHuntingRewards implements Listener {

    private final RoleFlag flag;

    public MobHuntingRewards() {
        // Listener registration waits on runWhenLoaded, so kill events are only handled once the
        // plugin has loaded.
        LandsLog.runWhenLoaded(() -> Bukkit.getPluginManager().registerEvents(this, Lands.getPlugin()), true);
        flag = (RoleFlag) ((RoleFlag) new PlayerRoleFlag(Lands.getPlugin(), FlagTarget.ADMIN, RoleFlagCategory.ACTION, "mobhunting_rewards", true, false, role -> false)
                .setDisplayName("MobHunting Rewards"))
                .setDescription("Should players receive MobHunting rewards?")
                .setIcon(new ItemStack(Material.SKELETON_SKULL));
        // The flag must be in the registry so that isFlagAllowed in the handler can check it per
        // land and role.
        Lands.getPlugin().getFlagRegistry().register((Flag) flag);
    }

    /**
     * LOW priority runs before NORMAL and higher handlers, so those handlers already see the
     * cancellation.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onMobHuntKill(MobHuntKillEvent event) {
        Location location = event.getKilledEntity().getLocation();
        // The check uses the killed entity's location, not the player's. It only applies where
        // storage reports the chunk as loaded; elsewhere the kill is left alone.
        if (Lands.getPlugin().getDatabase().isChunkLoaded(location) && !Lands.getPlugin().getDatabase().isFlagAllowed(event.getPlayer().getUniqueId(), location, flag)) {
            event.setCancelled(true);
        }
    }
}
