package me.selsarel.lands.framework.gui.item.setting.impl;

import java.util.concurrent.Callable;
import java.util.function.Predicate;

import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A button of an inventory menu: where it lies, what it looks like and what a click on it does.
 */
public class FlagSettingImpl extends FlagSetting<FlagValue> {

    public final int[] slots;
    /** Replaces the icon of the layout item, e.g. a land's own icon. */
    @Nullable
    private final ItemStack icon;
    /** Returns true when the menu should be drawn again after the click. */
    @Nullable
    private final Predicate<InventoryClickEvent> action;

    public FlagSettingImpl(@NotNull FlagValue config, int[] slots, @Nullable ItemStack icon, @Nullable String[] placeholders,
                           @Nullable Callable<String[]> values, @Nullable String loreKey, @Nullable Callable<?> loreValues,
                           @Nullable Predicate<InventoryClickEvent> action) {
        super(config, placeholders, values, loreKey, loreValues);
        this.slots = slots;
        this.icon = icon;
        this.action = action;
    }

    /**
     * Builds the stack shown in the inventory, with the name and lore filled in.
     */
    @NotNull
    public ItemStack createItem() {
        ItemStack base = icon != null ? icon : config.icon;
        ItemStack stack = base == null ? new ItemStack(Material.PAPER) : base.clone();
        ItemMeta meta = stack.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(getText());
            meta.setLore(getLore());
            stack.setItemMeta(meta);
        }

        return stack;
    }

    public boolean hasAction() {
        return action != null;
    }

    /**
     * Runs the click action. Returns true when the menu should be drawn again.
     */
    public boolean click(@NotNull InventoryClickEvent event) {
        return action != null && action.test(event);
    }
}
