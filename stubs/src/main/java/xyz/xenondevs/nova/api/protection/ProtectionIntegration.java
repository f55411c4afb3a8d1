// Stand-in for Nova's API (xyz.xenondevs.nova.api.protection.ProtectionIntegration): what a plug-in
// that protects land hands to Nova, so that Nova's machines and items break, place and use blocks
// and hurt entities only where the player they act for may.
package xyz.xenondevs.nova.api.protection;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProtectionIntegration {

    boolean canBreak(@NotNull OfflinePlayer player, @Nullable ItemStack item, @NotNull Location location);

    boolean canPlace(@NotNull OfflinePlayer player, @NotNull ItemStack item, @NotNull Location location);

    boolean canUseBlock(@NotNull OfflinePlayer player, @Nullable ItemStack item, @NotNull Location location);

    boolean canUseItem(@NotNull OfflinePlayer player, @NotNull ItemStack item, @NotNull Location location);

    boolean canInteractWithEntity(@NotNull OfflinePlayer player, @NotNull Entity entity, @Nullable ItemStack item);

    boolean canHurtEntity(@NotNull OfflinePlayer player, @NotNull Entity entity, @Nullable ItemStack item);
}
