package me.selsarel.lands.core.menu.model.values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One item of a menu layout, as the GUI locale describes it: its text (name and lore, or the
 * button text of a form), its look (material or form image), the inventory slots it takes and any
 * extra values a menu reads from it (e.g. the step of a value button).
 */
public class FlagValue {

    public final String key;
    /** Item name, or the button text of a form. May hold {placeholders}. */
    public final String name;
    public final List<String> lore;
    /** The configured icon; null when the item has no material of its own. */
    @Nullable
    public final ItemStack icon;
    /** Inventory slots; empty for form buttons and for items placed at a given slot. */
    public final int[] slots;
    /** Image of a form button: a URL or a resource path; null for none. */
    @Nullable
    public final String image;
    private final Map<String, Object> values;
    private boolean enabled;

    public FlagValue(@NotNull String key, @NotNull ConfigurationSection section) {
        this.key = key;
        this.name = section.getString("name", "");
        this.lore = readLore(section);
        this.icon = readIcon(section);
        this.slots = readSlots(section);
        this.image = section.getString("image");
        this.values = section.getValues(false);
        this.enabled = section.getBoolean("enabled", true);
    }

    /**
     * An item with only a name and an icon, for keys the locale does not describe.
     */
    public FlagValue(@NotNull String key, @NotNull String name, @Nullable ItemStack icon) {
        this.key = key;
        this.name = name;
        this.lore = Collections.emptyList();
        this.icon = icon;
        this.slots = new int[0];
        this.image = null;
        this.values = Collections.emptyMap();
        this.enabled = true;
    }

    private static List<String> readLore(ConfigurationSection section) {
        List<String> list = new ArrayList<>();
        Object lore = section.get("lore");

        if (lore instanceof List<?> lines) {
            for (Object line : lines) {
                list.add(String.valueOf(line));
            }
        } else if (lore != null) {
            // A single string is split at line breaks.
            Collections.addAll(list, String.valueOf(lore).split("\n"));
        }

        return list;
    }

    @Nullable
    private static ItemStack readIcon(ConfigurationSection section) {
        String material = section.getString("material");

        if (material == null) {
            return null;
        }

        Material type = Material.matchMaterial(material);
        return type == null ? null : new ItemStack(type, Math.max(1, section.getInt("amount", 1)));
    }

    /**
     * Reads "slot: 4", "slots: [1, 2]" or "slots: 0-8" (ranges and single numbers, comma separated).
     */
    private static int[] readSlots(ConfigurationSection section) {
        List<Integer> slots = new ArrayList<>();

        if (section.isInt("slot")) {
            slots.add(section.getInt("slot"));
        }

        Object value = section.get("slots");

        if (value instanceof List<?> list) {
            for (Object entry : list) {
                addSlots(slots, String.valueOf(entry));
            }
        } else if (value != null) {
            addSlots(slots, String.valueOf(value));
        }

        return slots.stream().mapToInt(Integer::intValue).toArray();
    }

    public static void addSlots(List<Integer> slots, String text) {
        for (String part : text.split(",")) {
            part = part.trim();

            if (part.isEmpty()) {
                continue;
            }

            int dash = part.indexOf('-', 1);

            if (dash > 0) {
                int from = Integer.parseInt(part.substring(0, dash).trim());
                int to = Integer.parseInt(part.substring(dash + 1).trim());

                for (int i = from; i <= to; i++) {
                    slots.add(i);
                }
            } else {
                slots.add(Integer.parseInt(part));
            }
        }
    }

    public boolean has(@NotNull String path) {
        return values.containsKey(path);
    }

    public double getDouble(@NotNull String path, double def) {
        Object value = values.get(path);

        if (value instanceof Number number) {
            return number.doubleValue();
        }

        if (value != null) {
            try {
                return Double.parseDouble(value.toString());
            } catch (NumberFormatException ignored) {
            }
        }

        return def;
    }

    @Nullable
    public String getString(@NotNull String path) {
        Object value = values.get(path);
        return value == null ? null : value.toString();
    }

    /**
     * A disabled item is left out of its menu. Features that are turned off disable their items.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
