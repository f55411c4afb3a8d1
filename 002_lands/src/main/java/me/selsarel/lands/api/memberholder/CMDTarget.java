package me.selsarel.lands.api.memberholder;

import org.bukkit.ChatColor;
import org.jetbrains.annotations.NotNull;

/**
 * Something with a name that can be typed in commands: the name without colours, with spaces
 * turned into underscores.
 */
public interface CMDTarget {

    /**
     * The name as typed in commands.
     */
    @NotNull String getCMDName();

    /**
     * Turns a name into the form typed in commands: "&aMy Land" becomes "My_Land".
     */
    static @NotNull String parseCMDName(@NotNull String name) {
        String plain = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', name));
        return plain.trim().replace(' ', '_');
    }
}
