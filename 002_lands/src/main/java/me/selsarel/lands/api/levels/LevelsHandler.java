package me.selsarel.lands.api.levels;

import java.util.List;
import java.util.Map;

import me.selsarel.lands.api.levels.requirement.CachedRequirement;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The levels of lands and nations, and the cached requirements other plug-ins add to them.
 */
public interface LevelsHandler {

    @NotNull List<? extends Level> getLandLevels();

    @NotNull List<? extends Level> getNationLevels();

    /**
     * The settings section of each land level; null if there is no levels file.
     */
    @Nullable Map<Level, ConfigurationSection> getLandSection();

    @Nullable Map<Level, ConfigurationSection> getNationSection();

    void registerCachedLandRequirement(@NotNull CachedRequirement requirement);

    void registerCachedNationRequirement(@NotNull CachedRequirement requirement);

    boolean isCachedLandRequirement(@NotNull String name);

    boolean isCachedNationRequirement(@NotNull String name);
}
