package me.selsarel.lands.common.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Texts and items of menu buttons: long texts wrapped into lore lines, and player heads.
 */
public final class ItemFactory {

    private ItemFactory() {
    }

    /**
     * Wraps a text into lore lines of at most the given width, breaking at spaces (and at line
     * breaks of the text). Each line goes on in the colour the line before ended with. Null gives
     * no lines.
     */
    @NotNull
    public static List<String> splitLore(@Nullable String text, int width) {
        if (text == null || text.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> lines = new ArrayList<>();
        String colors = "";

        for (String paragraph : ChatColor.translateAlternateColorCodes('&', text).split("\n")) {
            StringBuilder line = new StringBuilder(colors);
            int length = 0;

            for (String word : paragraph.split(" ")) {
                int wordLength = ChatColor.stripColor(word).length();

                if (length > 0 && length + 1 + wordLength > width) {
                    lines.add(line.toString());
                    colors = ChatColor.getLastColors(line.toString());
                    line = new StringBuilder(colors);
                    length = 0;
                }

                if (length > 0) {
                    line.append(' ');
                    length++;
                }

                line.append(word);
                length += wordLength;
            }

            lines.add(line.toString());
            colors = ChatColor.getLastColors(line.toString());
        }

        return lines;
    }

    /**
     * What makes a player head look like it does: the UUID of its owner; null for other items
     * and heads without owner.
     */
    @Nullable
    public static String getSkullValue(@Nullable ItemStack item) {
        if (item == null || !(item.getItemMeta() instanceof SkullMeta meta)) {
            return null;
        }

        PlayerProfile profile = meta.getOwnerProfile();

        if (profile != null && profile.getUniqueId() != null) {
            return profile.getUniqueId().toString();
        }

        OfflinePlayer owner = meta.getOwningPlayer();
        return owner == null ? null : owner.getUniqueId().toString();
    }

    /**
     * A player head of the owner a skull value names (see {@link #getSkullValue}); a value that is
     * no UUID is taken as the owner's player name. A plain head for null.
     */
    @NotNull
    public static ItemStack createSkull(@Nullable String value) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);

        if (value == null || value.isEmpty()) {
            return head;
        }

        UUID owner = null;
        String name = null;

        try {
            owner = UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            name = value;
        }

        ItemMeta meta = head.getItemMeta();

        if (meta instanceof SkullMeta skull) {
            skull.setOwnerProfile(Bukkit.createPlayerProfile(owner, name));
            head.setItemMeta(skull);
        }

        return head;
    }

    /** Same as {@link #createSkull(String)}. */
    @NotNull
    public static ItemStack createHead(@Nullable String value) {
        return createSkull(value);
    }

    /**
     * The skull value of the head of a player by name (see {@link #createSkull(String)}).
     */
    @NotNull
    public static String getSkin(@NotNull String playerName) {
        return playerName;
    }

    /**
     * An item of the material the name gives (any case, with or without "minecraft:"); null for
     * an unknown name.
     */
    @Nullable
    public static ItemStack parseItem(@Nullable String name) {
        if (name == null) {
            return null;
        }

        Material material = Material.matchMaterial(name.trim());
        return material == null ? null : new ItemStack(material);
    }
}
