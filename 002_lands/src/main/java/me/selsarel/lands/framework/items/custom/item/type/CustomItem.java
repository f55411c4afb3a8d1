package me.selsarel.lands.framework.items.custom.item.type;

import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.core.gui.menu.item.base.GUIItem;

import org.apache.commons.lang.ArrayUtils;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One configured item the plug-in hands out (see ItemRegistry): the plain item, and the item
 * made with the placeholders of its name and lore filled in.
 */
public class CustomItem {

    public final String name;
    /** The item with its placeholders left as they are, e.g. to recognise a tool. */
    public final ItemStack itemStack;
    private final GUIItem config;

    public CustomItem(@NotNull String name, @NotNull GUIItem config) {
        this.name = name;
        this.config = config;
        this.itemStack = config.toItemStack(null, null);
    }

    /** False when the item is switched off ("enabled: false"). */
    public boolean isAvailable() {
        return config.isEnabled();
    }

    /**
     * A new item: the placeholders of the name and of the lore are replaced by the values at the
     * same index; {owner} by the owner's name when an owner is given.
     */
    @NotNull
    public ItemStack create(@Nullable LandPlayer owner, @Nullable String[] placeholders, @Nullable String[] values,
                            @Nullable String[] lorePlaceholders, @Nullable String[] loreValues) {
        String[] keys = (String[]) ArrayUtils.addAll(placeholders, lorePlaceholders);
        String[] vals = (String[]) ArrayUtils.addAll(values, loreValues);

        if (owner != null) {
            keys = (String[]) ArrayUtils.add(keys, "{owner}");
            vals = (String[]) ArrayUtils.add(vals, owner.getName());
        }

        return config.toItemStack(keys, vals);
    }

    /** Same as {@link #create(LandPlayer, String[], String[], String[], String[])}. */
    @NotNull
    public ItemStack build(@Nullable LandPlayer owner, @Nullable String[] placeholders, @Nullable String[] values,
                           @Nullable String[] lorePlaceholders, @Nullable String[] loreValues) {
        return create(owner, placeholders, values, lorePlaceholders, loreValues);
    }
}
