package me.selsarel.lands.framework.gui.value.state.info;

import java.util.ArrayList;
import java.util.List;

import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.item.setting.impl.FlagSettingImpl;
import me.selsarel.lands.framework.gui.model.state.FlagState;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Layout of an inventory menu: title, inventory size, the items with their slots, and the slots
 * that list the menu's entries page by page.
 */
public class AreaInfo extends FlagState<FlagValue, FlagSettingImpl> {

    /** Inventory size: a multiple of 9, at most 54. */
    public final int size;
    /** The slots that entries fill, in order. Entries beyond them go to further pages. */
    public final int[] entrySlots;

    public AreaInfo(@NotNull String name, @Nullable ConfigurationSection section) {
        super(name, section == null ? name : section.getString("title", name));

        int size = section == null ? 54 : section.getInt("size", section.getInt("rows", 6) * 9);
        // Rounded up to whole rows and kept between one and six rows.
        this.size = Math.max(9, Math.min(54, ((size + 8) / 9) * 9));

        List<Integer> slots = new ArrayList<>();

        if (section != null && section.contains("entries")) {
            Object value = section.get("entries");

            if (value instanceof List<?> list) {
                list.forEach(entry -> FlagValue.addSlots(slots, String.valueOf(entry)));
            } else {
                FlagValue.addSlots(slots, String.valueOf(value));
            }
        }

        this.entrySlots = slots.stream().filter(slot -> slot >= 0 && slot < this.size).mapToInt(Integer::intValue).toArray();

        ConfigurationSection items = section == null ? null : section.getConfigurationSection("items");

        if (items != null) {
            for (String key : items.getKeys(false)) {
                ConfigurationSection item = items.getConfigurationSection(key);

                if (item != null) {
                    putItem(new FlagValue(key, item));
                }
            }
        }
    }
}
