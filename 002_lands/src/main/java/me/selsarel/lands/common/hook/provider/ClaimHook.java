package me.selsarel.lands.common.hook.provider;

import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * The regions of another plug-in, as a hook that plug-in registers as a service of this type with
 * the server's services manager.
 */
public interface ClaimHook {

    /**
     * The name of the plug-in whose regions these are, shown to players a claim is refused to.
     */
    @NotNull String getName();

    /**
     * Whether the player may claim the box between min and max (both corners included).
     */
    boolean canClaim(@NotNull Player player, @NotNull BlockPosition min, @NotNull BlockPosition max);

    /**
     * Whether one of the plug-in's regions covers the location.
     */
    boolean hasRegion(@NotNull Location location);
}
