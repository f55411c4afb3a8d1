/*
 * Lets land settings block MobHunting rewards: an admin role flag named mobhunting_rewards is
 * created, and MobHunting kill events on claimed land are cancelled when the killer lacks that
 * flag there. The constructor builds and registers the flag and hands registration of its own
 * listener to runWhenEnabled.
 */
package me.selsarel.lands.integration.mobhunting;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.implementation.api.flags.types.CustomRoleFlag;

import one.lindegaard.MobHunting.events.MobHuntKillEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

public class MobHuntingRewards implements Listener {

    /**
     * The flag checked on every kill; built once and also registered in the plugin's flag
     * registry.
     */
    private final RoleFlag flag;

    public MobHuntingRewards() {
        LandsLogger.runWhenEnabled(() -> Bukkit.getPluginManager().registerEvents(this, Lands.getPlugin()), true);
        flag = new CustomRoleFlag(Lands.getPlugin(), FlagTarget.ADMIN, RoleFlagCategory.ACTION, "mobhunting_rewards", true, false, (role -> false)).setDisplayName("MobHunting Rewards")
                .setDescription("Should players receive MobHunting rewards?").setIcon(new ItemStack(Material.SKELETON_SKULL));
        Lands.getPlugin().getFlagRegistry().register((Flag) flag);
    }

    /**
     * Runs at low priority, so handlers at later priorities see the cancellation.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onMobHuntKill(MobHuntKillEvent event) {
        // A kill whose victim stands inside a claimed land where the killer lacks the rewards flag
        // cancels the event. Events that are already cancelled never reach this handler.
        Location location = event.getKilledEntity().getLocation();
        // Kills where no land is found are never cancelled, and the flag is checked for the killer
        // at the victim's location, not the killer's.
        if (Lands.getPlugin().getDatabase().getLandAt(location) != null && !Lands.getPlugin().getDatabase().hasRoleFlag(event.getPlayer().getUniqueId(), location, flag)) {
            event.setCancelled(true);
        }
    }

}
