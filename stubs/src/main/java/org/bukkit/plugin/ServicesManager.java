// Stand-in for the Bukkit server API (org.bukkit.plugin.ServicesManager): services that plug-ins provide to each other.
package org.bukkit.plugin;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ServicesManager {
    <T> void register(@NotNull Class<T> service, @NotNull T provider, @NotNull Plugin plugin, @NotNull ServicePriority priority);

    void unregisterAll(@NotNull Plugin plugin);

    void unregister(@NotNull Object provider);

    /** The provider of highest priority, or null. */
    <T> @Nullable T load(@NotNull Class<T> service);

    /** The registration of highest priority, or null. */
    <T> @Nullable RegisteredServiceProvider<T> getRegistration(@NotNull Class<T> service);

    /** All registrations of the service, highest priority first. */
    <T> @NotNull Collection<RegisteredServiceProvider<T>> getRegistrations(@NotNull Class<T> service);

    <T> boolean isProvidedFor(@NotNull Class<T> service);
}
