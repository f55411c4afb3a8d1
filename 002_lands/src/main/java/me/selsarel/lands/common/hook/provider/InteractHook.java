package me.selsarel.lands.common.hook.provider;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * A region hook that also decides who may use the blocks in its regions.
 */
public interface InteractHook extends ClaimHook {

    boolean canInteract(@NotNull Player player, @NotNull Location location);
}
