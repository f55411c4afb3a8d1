/*
 * Loads land categories from the "land" section of the categories config into a lookup map and an
 * ordered list, and serves lookups, ordered stepping and a default category from them. loadConfig
 * fills both collections together, but only when the global mode is not BASIC and the map is still
 * empty, so the first load that accepts a category is kept for the object's lifetime. The first
 * accepted category replaces the built-in default.
 */
package me.selsarel.lands.categories;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import me.selsarel.lands.common.config.ConfigFile;
import me.selsarel.lands.core.config.ConfigType;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.Lands;
import me.selsarel.lands.area.LandCategoryData;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandCategories extends ConfigFile {

    /**
     * Keys are ids after ConfigUtil.toKey, and getCategory normalizes its argument the same way
     * before the lookup.
     */
    private final Map<String, LandCategoryData> categoryMap = new HashMap<>();
    /**
     * Holds the same objects as the map, in the order sub.getKeys returned them; this order drives
     * getNextCategory and the choice of default.
     */
    private final List<LandCategoryData> categoryList = new ArrayList<>();
    /**
     * Used until a load accepts at least one category, then replaced by the first one.
     */
    @NotNull
    private LandCategoryData defaultCategory = new LandCategoryData("default", "Disabled", Collections.emptyList());

    public LandCategories() {
        super(Lands.getPlugin(), "categories");
        this.reload();
    }

    /**
     * Returns the live list, not a copy, as getCategoryList also does.
     */
    public List<LandCategoryData> getCategories() {
        return this.categoryList;
    }

    @Override
    public ConfigType getMode() {
        return ConfigType.NORMAL;
    }

    @Override
    public void addDefaults(ImmutableMap.Builder<String, Object> placeholders) {

    }

    public List<LandCategoryData> getCategoryList() {
        return categoryList;
    }

    @Nullable
    public LandCategoryData getCategory(@Nullable String key) {
        // A null key yields null without being passed to toKey.
        return key == null ? null : this.categoryMap.get(ConfigUtil.toKey(key));
    }

    public LandCategoryData getDefaultCategory() {
        return this.defaultCategory;
    }

    /**
     * Steps through categoryList: null gives the first entry, the last entry gives null, and a
     * category that indexOf cannot find throws. Passing null needs at least one loaded category,
     * since get(0) throws on an empty list. With categories a, b, c: null gives a, b gives c, c
     * gives null.
     */
    @Nullable
    public LandCategoryData getNextCategory(@Nullable LandCategoryData category) {
        if (category == null) {
            return this.categoryList.get(0);
        } else {
            final int index = this.categoryList.indexOf(category);
            if (index == -1) {
                throw new IllegalStateException("Land category is not part of tree: " + category.toString());
            }

            return index == this.categoryList.size() - 1 ? null : this.categoryList.get(index + 1);
        }
    }

    @Override
    protected void loadConfig(FileConfiguration configuration) {
        if (LandsConfig.getInstance().getMode() == ConfigType.BASIC) {
            return;
        }

        // Once any category is loaded, later calls leave both collections as they are.
        if (!this.categoryMap.isEmpty()) {
            return;
        }

        for (String section : new String[]{"land"}) {
            if (section.equalsIgnoreCase("land")) {
                Map<String, LandCategoryData> map = this.categoryMap;
                List<LandCategoryData> list = this.categoryList;

                ConfigurationSection main = configuration.getConfigurationSection(section);
                // The section must set enabled to true explicitly, while each category under it
                // counts as enabled unless it says false.
                if (main != null && main.getBoolean("enabled")) {
                    ConfigurationSection sub = main.getConfigurationSection("categories");
                    if (sub != null) {
                        // num counts accepted categories only; disabled entries and skipped
                        // duplicates do not advance it.
                        int num = 0;
                        for (String key : sub.getKeys(false)) {
                            ConfigurationSection category = sub.getConfigurationSection(key);
                            if (category != null && category.getBoolean("enabled", true)) {


                                String id = ConfigUtil.toKey(key);
                                // Ids over 100 characters are replaced by the current count, so a
                                // long key that would be the third accepted category becomes "2".
                                if (id.length() > 100) {
                                    this.log(Level.WARNING, "Category key is longer than 100");
                                    id = String.valueOf(num);
                                }

                                if (map.containsKey(id)) {
                                    this.log(Level.WARNING, "Duplicated category: " + id);
                                    continue;
                                }

                                String name = category.getString("name");
                                if (name == null) {
                                    this.log(Level.WARNING, "No category name specified for category: " + id);
                                    // Example: id "farm" accepted as the second category without a
                                    // name becomes "farm_1".
                                    name = id + "_" + num;
                                }

                                LandCategoryData categoryObj = new LandCategoryData(id, name, category.getStringList("description"));
                                map.put(id, categoryObj);
                                list.add(categoryObj);
                                num++;
                            }
                        }
                    }

                    // the first loaded category becomes the default
                    if (!list.isEmpty()) {
                        if ("land".equals(section)) {
                            this.defaultCategory = list.get(0);
                        } else {
                            this.log(Level.WARNING, "Invalid section key: " + section);
                        }
                    }
                }
            } else {
                throw new IllegalStateException("No map for categoriy type: " + section);
            }
        }
    }
}
