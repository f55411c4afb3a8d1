package me.selsarel.lands.framework.gui.model.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The layout of one menu from the GUI locale: its key, its title and its items by key. V is the
 * type of the items, T the type of the buttons that menus of this kind build from them.
 */
public abstract class FlagState<V extends FlagValue, T extends FlagSetting<V>> {

    /** The menu key, e.g. "land" or "area_settings". */
    public final String name;
    /** The title with its colour codes translated; its placeholders are left in place. */
    public final String title;
    protected final Map<String, V> items = new LinkedHashMap<>();

    protected FlagState(@NotNull String name, @NotNull String title) {
        this.name = name;
        this.title = ConfigUtil.colorize(title);
    }

    @Nullable
    public V getItem(@NotNull String key) {
        return items.get(key);
    }

    public boolean hasItem(@NotNull String key) {
        return items.containsKey(key);
    }

    protected void putItem(@NotNull V item) {
        items.put(item.key, item);
    }
}
