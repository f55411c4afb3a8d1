package me.selsarel.lands.api.flags.type.parent;

import java.util.List;

import me.selsarel.lands.api.flags.enums.FlagModule;
import me.selsarel.lands.api.flags.enums.FlagTarget;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A setting of a land, area, world or player that can be switched in the flag menus. T is the
 * flag's own type, which the setters return.
 */
public interface Flag<T> {

    /**
     * The plug-in that registered the flag.
     */
    @NotNull Plugin getPlugin();

    /**
     * The name the flag is registered and stored under.
     */
    @NotNull String getName();

    /**
     * Who may switch the flag.
     */
    @NotNull FlagTarget getTarget();

    /**
     * The part of the plug-in the flag belongs to.
     */
    @NotNull FlagModule getModule();

    /**
     * The permission a player needs to switch the flag.
     */
    @NotNull String getTogglePermission();

    @NotNull String getDisplayName();

    @NotNull T setDisplayName(@NotNull String displayName);

    @NotNull List<String> getDescription();

    /**
     * Sets the description; it is broken into lines for the menus.
     */
    @NotNull T setDescription(@NotNull String description);

    @Nullable ItemStack getIcon();

    @NotNull T setIcon(@Nullable ItemStack icon);

    /**
     * Whether the flag is shown in the flag menus.
     */
    boolean isDisplay();

    @NotNull T setDisplay(boolean display);

    /**
     * Whether the flag is shown in the menus of the wilderness.
     */
    boolean isDisplayInWilderness();

    /**
     * Whether the flag always counts as set in the wilderness.
     */
    boolean isAlwaysAllowInWilderness();

    /**
     * Whether the flag also applies in the sub-areas of a land.
     */
    boolean isApplyInSubareas();

    /**
     * Whether the flag still applies while the land is at war.
     */
    boolean isActiveInWar();

    @NotNull T setActiveInWar(boolean activeInWar);
}
