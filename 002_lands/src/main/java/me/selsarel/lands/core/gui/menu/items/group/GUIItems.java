package me.selsarel.lands.core.gui.menu.items.group;

import java.util.Set;

import me.selsarel.lands.core.gui.menu.item.base.GUIItem;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;

/**
 * The items of one menu in a language file, by key. Changes are made to the loaded texts, so every
 * menu built afterwards sees them.
 */
public class GUIItems {

    public final String name;
    private final ConfigurationSection items;

    public GUIItems(@NotNull String name, @NotNull ConfigurationSection items) {
        this.name = name;
        this.items = items;
    }

    public boolean contains(@NotNull String key) {
        return items.isConfigurationSection(key);
    }

    /**
     * The item of the key; an item the file does not describe is created empty.
     */
    @NotNull
    public GUIItem getOption(@NotNull String key) {
        ConfigurationSection item = items.getConfigurationSection(key);
        return new GUIItem(key, item != null ? item : items.createSection(key));
    }

    @NotNull
    public Set<String> getKeys() {
        return items.getKeys(false);
    }

    /**
     * Turns the items of these keys off, so that menus leave them out.
     */
    public void disable(@NotNull String... keys) {
        for (String key : keys) {
            getOption(key).setEnabled(false);
        }
    }
}
