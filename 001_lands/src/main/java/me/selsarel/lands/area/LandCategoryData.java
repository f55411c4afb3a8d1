/*
 * Holds a land category's key, together with a display name and description lines whose color
 * codes ConfigUtil.colorize translates once, in the constructor.
 */
package me.selsarel.lands.area;

import java.util.List;

import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.api.land.LandCategory;

import org.jetbrains.annotations.NotNull;

public class LandCategoryData implements LandCategory {
    private final String key;
    private final String name;
    private final List<String> description;

    public LandCategoryData(String key, String name, List<String> description) {
        this.key = key;
        // The key is stored as given, while the name and description are stored already colorized,
        // so the getters return the colorized forms.
        this.name = ConfigUtil.colorize(name);
        this.description = ConfigUtil.colorize(description);
    }

    @Override
    public @NotNull List<String> getDescription() {
        return description;
    }

    public @NotNull String getKey() {
        return key;
    }

    @Override
    public @NotNull String getName() {
        return name;
    }
}
