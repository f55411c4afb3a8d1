/*
 * Reads land categories from the "land" section of a configuration and keeps them both in load
 * order and in a map keyed by normalized identifier. Lookups normalize the given identifier the
 * same way loading normalized each key, so the two match. getNextCategory steps through the list
 * in the order the section's keys were read, and the first loaded category becomes the default.
 */
package me.selsarel.lands.categories;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import me.selsarel.lands.Lands;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.common.config.ConfigBase;
import me.selsarel.lands.common.config.LandMode;
import me.selsarel.lands.common.text.ColorUtil;
import me.selsarel.lands.area.LandCategoryData;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CategoryConfig extends ConfigBase {

    /**
     * Keyed by the normalized identifier; holds the same objects as the ordered list.
     */
    private final Map<String, LandCategoryData> categoriesByKey = new HashMap<>();
    /**
     * Keeps load order, which getNextCategory uses to step from one category to the next.
     */
    private final List<LandCategoryData> categories = new ArrayList<>();
    /**
     * Placeholder default that stays in place until loading accepts at least one category.
     */
    @NotNull
    private LandCategoryData defaultCategory = new LandCategoryData(
            "default",
            "Disabled",
            Collections.emptyList()
    );

    public CategoryConfig() {
        super(Lands.getPlugin(), "categories");
        load();
    }

    public List<LandCategoryData> getCategories() {
        return categories;
    }

    @Override
    public LandMode getMode() {
        return LandMode.NORMAL;
    }

    @Override
    public void addPlaceholders(ImmutableMap.Builder<String, Object> builder) {

    }

    public List<LandCategoryData> getCategoryList() {
        return categories;
    }

    @Nullable
    public LandCategoryData getCategory(@Nullable String identifier) {
        // Null returns null without touching the map; any other input is normalized first, so it
        // matches keys stored by loadCategories.
        return identifier == null ? null : categoriesByKey.get(ColorUtil.normalize(identifier));
    }

    public LandCategoryData getDefaultCategory() {
        return defaultCategory;
    }

    @Nullable
    public LandCategoryData getNextCategory(@Nullable LandCategoryData category) {
        // A null category means "start", so the first category in load order is returned.
        if (category == null) {
            return categories.get(0);
        }

        // indexOf compares with equals, and a category not found in the list is treated as an
        // error.
        int currentIndex = categories.indexOf(category);
        if (currentIndex == -1) {
            throw new IllegalStateException("Land category is not part of tree: " + category.toString());
        }

        // Null marks the end of the sequence: with categories a, b, c, next(a) is b and next(c) is
        // null.
        if (currentIndex == categories.size() - 1) {
            return null;
        }

        return categories.get(currentIndex + 1);
    }

    @Override
    protected void loadCategories(FileConfiguration cfg) {
        // In BASIC mode nothing is loaded, so the list and map stay empty and the placeholder
        // default remains.
        if (LandsConfig.getInstance().getMode() == LandMode.BASIC) {
            return;
        }

        // This can only run once.
        if (!this.categoriesByKey.isEmpty()) {
            return;
        }

        // Only the "land" type is processed, and it reads into this object's own map and list.
        for (String type : new String[]{"land"}) {
            if (!type.equalsIgnoreCase("land")) {
                throw new IllegalStateException("No map for categoriy type: " + type);
            }

            Map<String, LandCategoryData> categories = categoriesByKey;
            List<LandCategoryData> list = this.categories;

            ConfigurationSection section = cfg.getConfigurationSection(type);
            if (section != null) {
                if (section.getBoolean("enabled")) {
                    ConfigurationSection catSc = section.getConfigurationSection("categories");
                    if (catSc != null) {
                        int counter = 0;

                        for (String key : catSc.getKeys(false)) {
                            ConfigurationSection sc = catSc.getConfigurationSection(key);
                            // Entries that are not sections are ignored, and "enabled" defaults to
                            // true when it is absent.
                            if (sc != null && sc.getBoolean("enabled", true)) {
                                String identifier = ColorUtil.normalize(key);

                                // A key longer than 12 characters is replaced by the counter, so
                                // the third accepted category (counter 2) with a long key gets the
                                // identifier "2".
                                if (identifier.length() > 12) {
                                    log(Level.WARNING, "Category key is longer than 12");
                                    identifier = String.valueOf(counter);
                                }

                                // When identifiers repeat, the first one is kept, and the skipped
                                // entry does not advance the counter.
                                if (categories.containsKey(identifier)) {
                                    log(Level.WARNING, "Duplicated category: " + identifier);
                                    continue;
                                }

                                String name = sc.getString("name");
                                if (name == null) {
                                    log(Level.WARNING, "No category name specified for category: " + identifier);
                                    // The fallback name joins the identifier and the counter, so
                                    // "farm" as the second accepted category becomes "farm_1".
                                    name = identifier + "_" + counter;
                                }

                                LandCategoryData category = new LandCategoryData(
                                        identifier,
                                        name,
                                        sc.getStringList("description")
                                );

                                categories.put(identifier, category);
                                list.add(category);
                                // The counter advances only for accepted categories.
                                counter++;
                            }
                        }
                    }

                    if (!list.isEmpty()) {
                        if ("land".equals(type)) {
                            // The first accepted category replaces the placeholder default.
                            defaultCategory = list.get(0);
                        } else {
                            log(Level.WARNING, "Invalid section key: " + type);
                        }
                    }
                }
            }
        }
    }
}
