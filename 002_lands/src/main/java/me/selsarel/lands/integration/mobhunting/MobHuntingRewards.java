package me.selsarel.lands.integration.mobhunting;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.implementation.api.flags.types.CustomRoleFlag;

import one.lindegaard.MobHunting.events.MobHuntKillEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

/**
 * Registers the admin role flag "mobhunting_rewards" and listens for MobHunting kill events.
 */
public class MobHuntingRewards implements Listener {

    public MobHuntingRewards() {
        // Registration is passed to runWhenEnabled, because Bukkit refuses listeners from a plugin
        // that is not enabled.
        LandsLogger.runWhenEnabled(() -> Bukkit.getPluginManager().registerEvents(this, Lands.getPlugin()), true);
        Lands.getPlugin().getFlagRegistry().register((Flag) new CustomRoleFlag(Lands.getPlugin(), FlagTarget.ADMIN, RoleFlagCategory.ACTION, "mobhunting_rewards", true, false, (role -> false)).setDisplayName("MobHunting Rewards")
                .setDescription("Should players receive MobHunting rewards?").setIcon(new ItemStack(Material.SKELETON_SKULL)));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onMobHuntKill(MobHuntKillEvent event) {
        // A kill whose victim stands anywhere inside a claimed land cancels the event. Events that
        // are already cancelled never reach this handler.
        if (Lands.getPlugin().getDatabase().getLandAt(event.getKilledEntity().getLocation()) != null) {
            event.setCancelled(true);
        }
    }

}
