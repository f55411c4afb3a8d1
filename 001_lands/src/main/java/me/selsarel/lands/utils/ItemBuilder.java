/*
 * Builds configured item stacks for an ItemType and tags them in persistent data with the type
 * name and, when known, the owner's id. Camp items also carry their radius. Placeholders such as
 * {owner} are filled when the item is built, and the "value.none" text is used when there is no
 * owner.
 */
package me.selsarel.lands.utils;

import java.util.UUID;

import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.common.lang.config.items.ItemFactory;
import me.selsarel.lands.common.messages.Messages2;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.listeners.Flag2.ItemType;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

public class ItemBuilder {

    public static ItemStack createCampItem(@Nullable UUID owner, int radius) {
        LandsConfig config = LandsConfig.getInstance();
        // The {time} placeholder shows the configured camp.expire length formatted with no user,
        // so a value of 0 or less reads as the "never" text.
        ItemStack item = createItemWithPlaceholders(
                ItemType.CAMP,
                owner,
                new String[]{"{owner}", "{radius}", "{time}"},
                new String[]{owner != null ? LandsLog.getServices().getPlayerManager().getPlayerName(owner) : Messages2.getConfig().getString("value.none"), String.valueOf(radius), DateUtils.formatExpiry(null, config.getLong("camp.expire"))}
        );

        ItemMeta meta = item.getItemMeta();
        // The radius is stored as an INTEGER tag under the radius key, next to the type and owner
        // tags set below.
        meta.getPersistentDataContainer().set(
                config.getKey("radius"),
                PersistentDataType.INTEGER,
                radius
        );

        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack createOwnedItem(ItemType type, @Nullable UUID owner) {
        return createItemWithPlaceholders(
                type,
                owner,
                new String[]{"{owner}"},
                new String[]{owner != null ? LandsLog.getServices().getPlayerManager().getPlayerName(owner) : Messages2.getConfig().getString("value.none")}
        );
    }

    public static ItemStack createItemWithPlaceholders(ItemType type, @Nullable UUID owner, String[] placeholders, String[] values) {
        // The item definition is looked up by the type's string form and built with no user, the
        // given placeholders and null for the remaining arguments.
        ItemStack item = ItemFactory.getMessages().get(type.toString()).build(null, placeholders, values, null, null);
        ItemMeta meta = item.getItemMeta();

        // An item without meta is returned untagged. Otherwise the type tag is always set, and the
        // owner tag, holding the UUID in string form, is set only when an owner is given.
        if (meta != null) {
            LandsConfig config = LandsConfig.getInstance();
            PersistentDataContainer container = meta.getPersistentDataContainer();
            container.set(config.getKey("type"), PersistentDataType.STRING, type.toString());

            if (owner != null) {
                container.set(config.getKey("o"), PersistentDataType.STRING, owner.toString());
            }

            // getItemMeta hands back a copy, so the tags reach the item only once the meta is set
            // back.
            item.setItemMeta(meta);
        }

        return item;
    }

}
