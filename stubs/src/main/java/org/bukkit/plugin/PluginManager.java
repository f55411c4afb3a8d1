// Stand-in for the Bukkit server API (org.bukkit.plugin.PluginManager): the loaded plug-ins and their event handlers.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PluginManager {
    /** A loaded plug-in by name (enabled or not), or null. */
    @Nullable Plugin getPlugin(@NotNull String name);

    Plugin @NotNull [] getPlugins();

    boolean isPluginEnabled(@NotNull String name);

    boolean isPluginEnabled(@Nullable Plugin plugin);

    /** Registers every @EventHandler method of the listener for the plug-in. */
    void registerEvents(@NotNull Listener listener, @NotNull Plugin plugin);

    /** Hands the event to each handler whose parameter type it is an instance of, by priority. */
    void callEvent(@NotNull Event event);

    void enablePlugin(@NotNull Plugin plugin);

    void disablePlugin(@NotNull Plugin plugin);
}
