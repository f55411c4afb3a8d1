package me.selsarel.lands.framework.gui.item.setting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import me.selsarel.lands.core.menu.model.values.FlagValue;

import org.apache.commons.lang.StringUtils;
import org.bukkit.ChatColor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A button of a menu: an item of the layout with the values of its placeholders. The values are
 * read each time the button is drawn, so they show the state at that moment.
 */
public abstract class FlagSetting<V extends FlagValue> {

    public final V config;
    @Nullable
    protected final String[] placeholders;
    @Nullable
    protected final Callable<String[]> values;
    /** A lore line holding this key is replaced by the lines of loreValues. */
    @Nullable
    protected final String loreKey;
    /** Gives a String or a Collection of lines. */
    @Nullable
    protected final Callable<?> loreValues;

    protected FlagSetting(@NotNull V config, @Nullable String[] placeholders, @Nullable Callable<String[]> values,
                          @Nullable String loreKey, @Nullable Callable<?> loreValues) {
        this.config = config;
        this.placeholders = placeholders;
        this.values = values;
        this.loreKey = loreKey;
        this.loreValues = loreValues;
    }

    /**
     * Fills the placeholders of a text of this button and translates the '&' colour codes.
     */
    @NotNull
    public String format(@Nullable String text, @Nullable String[] replacements) {
        if (text == null) {
            return "";
        }

        if (placeholders != null && replacements != null) {
            // Pairs keys and values by index; missing values leave the key in place.
            int length = Math.min(placeholders.length, replacements.length);
            String[] keys = new String[length];
            String[] found = new String[length];

            for (int i = 0; i < length; i++) {
                keys[i] = placeholders[i];
                found[i] = replacements[i] == null ? "" : replacements[i];
            }

            text = StringUtils.replaceEach(text, keys, found);
        }

        return ChatColor.translateAlternateColorCodes('&', text);
    }

    @Nullable
    protected String[] readValues() {
        if (values == null) {
            return null;
        }

        try {
            return values.call();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to read the placeholders of " + config.key, e);
        }
    }

    @NotNull
    public String getText() {
        return format(config.name, readValues());
    }

    @NotNull
    public List<String> getLore() {
        String[] replacements = readValues();
        List<String> lore = new ArrayList<>();

        for (String line : config.lore) {
            if (loreKey != null && line.contains(loreKey)) {
                // The text around the key is kept as prefix of each inserted line.
                String prefix = line.substring(0, line.indexOf(loreKey));

                for (String value : readLoreValues()) {
                    lore.add(format(prefix + value, replacements));
                }
            } else {
                lore.add(format(line, replacements));
            }
        }

        return lore;
    }

    @NotNull
    protected Collection<String> readLoreValues() {
        if (loreValues == null) {
            return Collections.emptyList();
        }

        try {
            Object value = loreValues.call();

            if (value == null) {
                return Collections.emptyList();
            } else if (value instanceof Collection<?> collection) {
                List<String> lines = new ArrayList<>();
                collection.forEach(line -> lines.add(String.valueOf(line)));
                return lines;
            } else {
                return List.of(String.valueOf(value).split("\n"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to read the lore of " + config.key, e);
        }
    }
}
