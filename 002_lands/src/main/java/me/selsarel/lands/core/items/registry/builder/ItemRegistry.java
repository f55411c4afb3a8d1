package me.selsarel.lands.core.items.registry.builder;

import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.framework.items.custom.item.type.CustomItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The items the plug-in hands out (claim block, camp, capture flag, the info and selection
 * tools...), as configured under "items" in a GUI language file.
 */
public final class ItemRegistry {

    private final GuiLocale locale;

    private ItemRegistry(@NotNull GuiLocale locale) {
        this.locale = locale;
    }

    /** The items in the default language. */
    @NotNull
    public static ItemRegistry getInstance() {
        return new ItemRegistry(GuiLocale.getInstance());
    }

    /** Same as {@link #getInstance()}. */
    @NotNull
    public static ItemRegistry getRegistry() {
        return getInstance();
    }

    /** The items in the language of the player (a Bukkit player or a player of the plug-in). */
    @NotNull
    public static ItemRegistry forPlayer(@Nullable Object player) {
        return new ItemRegistry(GuiLocale.getLocale(player));
    }

    /** The item of the name, e.g. "selection". */
    @NotNull
    public CustomItem getItem(@NotNull String name) {
        return new CustomItem(name, locale.getItem(name));
    }

    /** Same as {@link #getItem(String)}. */
    @NotNull
    public CustomItem getItemBuilder(@NotNull String name) {
        return getItem(name);
    }
}
