/*
 * Serves land and nation level data: the level lists come from the plugin's levels config, while
 * each level's configuration section is read afresh from levels.yml in the plugin's data folder on
 * every call. A tier turned off by the LevelManager flags yields an empty map, and a missing file
 * yields null. Cached requirements go into, and are looked up from, LevelManager's static caches,
 * keyed by requirement name.
 */
package me.selsarel.lands.levels;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.levels.Level;
import me.selsarel.lands.api.levels.LevelsHandler;
import me.selsarel.lands.api.levels.requirement.CachedRequirement;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultLevelsHandler implements LevelsHandler {

    @Override
    public @NotNull List<? extends Level> getLandLevels() {
        return Lands.getPlugin().getLevelsConfig().getLandLevels();
    }

    @Override
    @Nullable
    public Map<Level, ConfigurationSection> getLandSection() {
        // Returns an empty map when land levels are disabled, or null when levels.yml is absent,
        // so callers must handle both.
        return LevelManager.landEnabled ? this.loadSections((List<Level>) getLandLevels(), "land.levels") : Collections.emptyMap();
    }

    @Override
    public @NotNull List<? extends Level> getNationLevels() {
        return Lands.getPlugin().getLevelsConfig().getNationLevels();
    }

    @Override
    @Nullable
    public Map<Level, ConfigurationSection> getNationSection() {
        return LevelManager.nationEnabled ? this.loadSections((List<Level>) getNationLevels(), "nation.levels") : Collections.emptyMap();
    }

    @Override
    public void registerCachedLandRequirement(@NotNull CachedRequirement requirement) {
        LevelManager.landRequirementCache.put(requirement.getName(), requirement);
    }

    @Override
    public boolean isCachedLandRequirement(@NotNull String name) {
        // Both registration and lookup use the name as given, as the other readers of the cache do.
        return LevelManager.landRequirementCache.containsKey(name);
    }

    @Override
    public boolean isCachedNationRequirement(@NotNull String name) {
        return LevelManager.nationRequirementCache.containsKey(name);
    }

    @Override
    public void registerCachedNationRequirement(@NotNull CachedRequirement requirement) {
        LevelManager.nationRequirementCache.put(requirement.getName(), requirement);
    }

    @Nullable
    private Map<Level, ConfigurationSection> loadSections(List<Level> levels, String pathName) {
        // The file is parsed on each call, so edits to levels.yml show up without a reload.
        File file = new File(Lands.getPlugin().getDataFolder(), "levels.yml");

        if (!file.exists()) {
            // Null here, unlike the empty map for a disabled tier, signals that the file does not
            // exist.
            return null;
        }

        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        Map<Level, ConfigurationSection> map = new HashMap<>();

        ConfigurationSection sec = cfg.getConfigurationSection(pathName);

        if (sec != null) {
            // config keys are matched to levels by their position
            int i = 1;

            // Only direct children are read, in file order.
            for (String key : sec.getKeys(false)) {
                ConfigurationSection levelSec = sec.getConfigurationSection(key);

                // Non-section keys still use up a position, e.g. keys a, b, c with b a plain value
                // map a to the first level and c to the third.
                if (levelSec != null) {
                    // If the file has more level keys than the list has levels, List.get throws
                    // IndexOutOfBoundsException.
                    map.put(levels.get(i - 1), levelSec);
                }

                i++;
            }
        }

        return map;
    }
}
