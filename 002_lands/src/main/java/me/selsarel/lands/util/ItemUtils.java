/*
 * Builds localized items from GUI item templates and tags them in the item's persistent data so
 * they can be recognized later. Items tagged by createItem record their type name and, when an
 * owner is given, the owner's UUID. Camp items also carry their radius and show the owner, radius
 * and configured camp expiry in their text.
 */
package me.selsarel.lands.util;

import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.api.items.ItemType;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

public class ItemUtils {

    /**
     * Expiry uses the configured camp.expire duration with no player context, so a zero or
     * negative duration shows as never; a null owner shows the localized none value.
     */
    public static ItemStack createCampItem(@Nullable final LandPlayer owner, final int radius) {
        final LandsConfig config = LandsConfig.getInstance();

        final ItemStack itemStack = createItem(
                ItemType.CAMP,
                owner,
                new String[]{"{owner}", "{radius}", "{time}"},
                new String[]{owner != null ? owner.getName() : Messages.getDefault().getString("value.none"), String.valueOf(radius), DateUtils.formatExpiry(null, config.getDuration("camp.expire"))});

        final ItemMeta itemMeta = itemStack.getItemMeta();
        final PersistentDataContainer container = itemMeta.getPersistentDataContainer();
        container.set(config.getKey("radius"), PersistentDataType.INTEGER, radius);
        // getItemMeta hands out a copy in Bukkit, so the radius is stored only once the meta is
        // written back here.
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    public static ItemStack createItem(final ItemType type, @Nullable final LandPlayer owner) {
        return createItem(
                type,
                owner,
                new String[]{"{owner}"},
                new String[]{owner != null ? owner.getName() : Messages.getDefault().getString("value.none")});
    }

    /**
     * placeholders and placeholdersDisplay are paired by index when the template is filled.
     */
    public static ItemStack createItem(final ItemType type, @Nullable final LandPlayer owner, final String[] placeholders, final String[] placeholdersDisplay) {
        final ItemStack itemStack = GuiLocale.getInstance().getItem(type.toString()).toItemStack(
                placeholders,
                placeholdersDisplay);

        final ItemMeta itemMeta = itemStack.getItemMeta();

        // Items without meta, such as air, get no tags and are returned as built.
        if (itemMeta != null) {
            final LandsConfig config = LandsConfig.getInstance();
            final PersistentDataContainer container = itemMeta.getPersistentDataContainer();
            container.set(config.getKey("type"), PersistentDataType.STRING, type.toString());

            if (owner != null) {
                // The owner UUID is stored in its string form.
                container.set(config.getKey("o"), PersistentDataType.STRING, owner.getUID().toString());
            }

            itemStack.setItemMeta(itemMeta);
        }

        return itemStack;
    }

}
