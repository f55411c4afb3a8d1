package me.selsarel.lands.core.gui.menu.item.base;

import java.util.ArrayList;
import java.util.List;

import me.selsarel.lands.common.util.ConfigUtil;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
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

    /**
     * The item as configured, with the placeholders of its name and lore replaced and the colour
     * codes translated; paper when it has no known material.
     */
    @NotNull
    public ItemStack toItemStack(@Nullable String[] placeholders, @Nullable String[] values) {
        ItemStack stack = icon == null ? new ItemStack(Material.PAPER) : icon.clone();
        ItemMeta meta = stack.getItemMeta();

        if (meta != null) {
            String name = section.getString("name");

            if (name != null) {
                meta.setDisplayName(ConfigUtil.colorize(ConfigUtil.replace(name, placeholders, values)));
            }

            List<String> lore = new ArrayList<>();
            for (String line : section.getStringList("lore")) {
                lore.add(ConfigUtil.colorize(ConfigUtil.replace(line, placeholders, values)));
            }

            if (!lore.isEmpty()) {
                meta.setLore(lore);
            }

            stack.setItemMeta(meta);
        }

        return stack;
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
