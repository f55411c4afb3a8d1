/*
 * Protection check for Nova that maps each action to a role flag and asks the land world at the
 * location whether the player holds that flag. Breaking and placing use the block flags. Using a
 * block, using an item and interacting with an entity all use the general interact flag. Hurting
 * an entity picks a flag by the entity's kind. Creating an instance registers it with Nova.
 */
package me.selsarel.lands.integration.claim;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.area.model.LandWorldImpl;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xyz.xenondevs.nova.api.Nova;
import xyz.xenondevs.nova.api.protection.ProtectionIntegration;

/**
 * Lets Nova's machines and items act in a land only where the player they act for has the role
 * flag for it, the same as the player would need.
 */
public class NovaIntegration implements ProtectionIntegration {

    public NovaIntegration(@NotNull Nova nova) {
        // Registration happens in the constructor, so each new instance is registered again.
        nova.registerProtectionIntegration(this);
    }

    /**
     * Outside the worlds lands are claimed in, anything is allowed.
     */
    private boolean hasFlag(@NotNull OfflinePlayer player, @NotNull Location location, @NotNull RoleFlag flag) {
        // A location without a world, or in a world Lands does not manage, gives a null world.
        LandWorldImpl world = location.getWorld() == null ? null : Lands.getPlugin().getDatabase().getWorld(location.getWorld());
        // With a null world the check short-circuits to true and the flag is not consulted.
        return world == null || world.hasRoleFlagAt(player.getUniqueId(), location, flag);
    }

    @Override
    public boolean canBreak(@NotNull OfflinePlayer player, @Nullable ItemStack item, @NotNull Location location) {
        // The item is ignored; only the location and the player's flag decide.
        return hasFlag(player, location, Flags.BLOCK_BREAK);
    }

    @Override
    public boolean canPlace(@NotNull OfflinePlayer player, @NotNull ItemStack item, @NotNull Location location) {
        return hasFlag(player, location, Flags.BLOCK_PLACE);
    }

    @Override
    public boolean canUseBlock(@NotNull OfflinePlayer player, @Nullable ItemStack item, @NotNull Location location) {
        return hasFlag(player, location, Flags.INTERACT_GENERAL);
    }

    @Override
    public boolean canUseItem(@NotNull OfflinePlayer player, @NotNull ItemStack item, @NotNull Location location) {
        return hasFlag(player, location, Flags.INTERACT_GENERAL);
    }

    @Override
    public boolean canInteractWithEntity(@NotNull OfflinePlayer player, @NotNull Entity entity, @Nullable ItemStack item) {
        return hasFlag(player, entity.getLocation(), Flags.INTERACT_GENERAL);
    }

    @Override
    public boolean canHurtEntity(@NotNull OfflinePlayer player, @NotNull Entity entity, @Nullable ItemStack item) {
        // Players are tested first, then monsters. A zombie gets ATTACK_MONSTER, and a cow or any
        // other non-monster entity gets ATTACK_ANIMAL.
        RoleFlag flag = entity instanceof Player ? Flags.ATTACK_PLAYER : entity instanceof Monster ? Flags.ATTACK_MONSTER : Flags.ATTACK_ANIMAL;
        // The flag is checked where the entity stands, not where the player is.
        return hasFlag(player, entity.getLocation(), flag);
    }
}
