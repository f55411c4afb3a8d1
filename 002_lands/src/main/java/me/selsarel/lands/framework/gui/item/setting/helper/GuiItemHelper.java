package me.selsarel.lands.framework.gui.item.setting.helper;

import java.util.concurrent.Callable;
import java.util.function.Predicate;

import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.item.setting.impl.FlagSettingImpl;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Puts the items of a menu's layout into an inventory menu as buttons. The placeholder values are
 * read each time the button is drawn. A click action returns true when the menu should be drawn
 * again (e.g. after a toggle). Items the layout lacks or has disabled are left out.
 */
public final class GuiItemHelper {

    private GuiItemHelper() {
    }

    /** An item without text values or action. */
    public static void addItem(@NotNull FlagMenu menu, @NotNull String key) {
        addItem(menu, key, null, null, null, null, null, null);
    }

    public static void addItem(@NotNull FlagMenu menu, @NotNull String key, @Nullable Predicate<InventoryClickEvent> action) {
        addItem(menu, key, null, null, null, null, null, action);
    }

    /**
     * The layout item of the key, on its own slots.
     *
     * @param icon replaces the icon of the layout item when not null
     * @param loreKey a lore line holding this key is replaced by the lines of loreValues
     */
    public static void addItem(@NotNull FlagMenu menu, @NotNull String key, @Nullable ItemStack icon, @Nullable String[] placeholders,
                               @Nullable Callable<String[]> values, @Nullable String loreKey, @Nullable Callable<?> loreValues,
                               @Nullable Predicate<InventoryClickEvent> action) {
        addItem(menu, key, -1, icon, placeholders, values, loreKey, loreValues, action);
    }

    /** A layout item that the caller looked up itself, on its own slots. */
    public static void addItem(@NotNull FlagMenu menu, @Nullable FlagValue item, @Nullable ItemStack icon, @Nullable String[] placeholders,
                               @Nullable Callable<String[]> values, @Nullable String loreKey, @Nullable Callable<?> loreValues,
                               @Nullable Predicate<InventoryClickEvent> action) {
        addItem(menu, item, -1, icon, placeholders, values, loreKey, loreValues, action);
    }

    /**
     * The layout item of the key at the given slot, e.g. an entry of a list. A negative slot
     * takes the item's own slots.
     */
    public static void addItem(@NotNull FlagMenu menu, @NotNull String key, int slot, @Nullable ItemStack icon, @Nullable String[] placeholders,
                               @Nullable Callable<String[]> values, @Nullable String loreKey, @Nullable Callable<?> loreValues,
                               @Nullable Predicate<InventoryClickEvent> action) {
        addItem(menu, menu.getLayout().getItem(key), slot, icon, placeholders, values, loreKey, loreValues, action);
    }

    public static void addItem(@NotNull FlagMenu menu, @Nullable FlagValue item, int slot, @Nullable ItemStack icon, @Nullable String[] placeholders,
                               @Nullable Callable<String[]> values, @Nullable String loreKey, @Nullable Callable<?> loreValues,
                               @Nullable Predicate<InventoryClickEvent> action) {
        if (item == null || !item.isEnabled()) {
            return;
        }

        int[] slots = slot < 0 ? item.slots : new int[]{slot};
        menu.addButton(new FlagSettingImpl(item, slots, icon, withMenuPlaceholders(menu, placeholders),
                withMenuValues(menu, placeholders, values), loreKey, loreValues, action));
    }

    /**
     * The menu-wide placeholders (e.g. {land}) follow the item's own.
     */
    @Nullable
    private static String[] withMenuPlaceholders(FlagMenu menu, @Nullable String[] placeholders) {
        String[] keys = menu.getPlaceholderKeys();

        if (keys == null) {
            return placeholders;
        }

        if (placeholders == null) {
            return keys;
        }

        String[] all = new String[placeholders.length + keys.length];
        System.arraycopy(placeholders, 0, all, 0, placeholders.length);
        System.arraycopy(keys, 0, all, placeholders.length, keys.length);
        return all;
    }

    @Nullable
    private static Callable<String[]> withMenuValues(FlagMenu menu, @Nullable String[] placeholders, @Nullable Callable<String[]> values) {
        if (menu.getPlaceholderKeys() == null) {
            return values;
        }

        int own = placeholders == null ? 0 : placeholders.length;

        return () -> {
            String[] mine = values == null ? new String[own] : values.call();
            String[] shared = menu.getPlaceholderValues();
            String[] all = new String[own + (shared == null ? 0 : shared.length)];

            if (mine != null) {
                System.arraycopy(mine, 0, all, 0, Math.min(own, mine.length));
            }

            if (shared != null) {
                System.arraycopy(shared, 0, all, own, shared.length);
            }

            return all;
        };
    }

    /**
     * Runs an action that takes no event. Its exceptions are not swallowed.
     */
    public static boolean call(@NotNull Callable<Boolean> action) {
        try {
            Boolean result = action.call();
            return result != null && result;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Menu action failed", e);
        }
    }
}
