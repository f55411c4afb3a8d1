package me.selsarel.lands.core.gui.menu.item.base;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One item of a language file: "material", "name", "lore", and the switches "enabled" (whether
 * menus show it) and "display" (for flag items: whether the flag is listed at all).
 */
public class GUIItem {

    public final String key;
    /** The configured icon; null when the item has no known material. */
    @Nullable
    public final ItemStack icon;
    private final ConfigurationSection section;

    public GUIItem(@NotNull String key, @NotNull ConfigurationSection section) {
        this.key = key;
        this.section = section;
        String material = section.getString("material");
        Material type = material == null ? null : Material.matchMaterial(material);
        this.icon = type == null ? null : new ItemStack(type);
    }

    public boolean isDisplay() {
        return section.getBoolean("display", true);
    }

    public boolean isEnabled() {
        return section.getBoolean("enabled", true);
    }

    public void setEnabled(boolean enabled) {
        section.set("enabled", enabled);
    }
}
