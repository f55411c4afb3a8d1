package me.selsarel.lands.api.configuration.modules;

import java.util.Set;

import me.selsarel.lands.api.configuration.ModuleConfig;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;

/**
 * The settings of the wars module.
 */
public interface WarsConfig extends ModuleConfig {

    /**
     * The blocks that invaders may place in an enemy land.
     */
    @NotNull
    Set<Material> getBlockPlaceList();

    /**
     * The blocks that invaders may break in an enemy land.
     */
    @NotNull
    Set<Material> getBlockBreakList();
}
