// Stand-in for the Bukkit server API (org.bukkit.projectiles.BlockProjectileSource): a block (dispenser) that shot a projectile.
package org.bukkit.projectiles;

import org.bukkit.block.Block;
import org.jetbrains.annotations.NotNull;

public interface BlockProjectileSource extends ProjectileSource {
    @NotNull Block getBlock();
}
