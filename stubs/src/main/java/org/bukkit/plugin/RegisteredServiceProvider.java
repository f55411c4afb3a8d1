// Stand-in for the Bukkit server API (org.bukkit.plugin.RegisteredServiceProvider): one provider of a service.
package org.bukkit.plugin;

import org.jetbrains.annotations.NotNull;

public class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {
    private final Class<T> service;
    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    public RegisteredServiceProvider(@NotNull Class<T> service, @NotNull T provider, @NotNull ServicePriority priority, @NotNull Plugin plugin) {
        this.service = service;
        this.plugin = plugin;
        this.provider = provider;
        this.priority = priority;
    }

    public @NotNull Class<T> getService() {
        return service;
    }

    public @NotNull Plugin getPlugin() {
        return plugin;
    }

    public @NotNull T getProvider() {
        return provider;
    }

    public @NotNull ServicePriority getPriority() {
        return priority;
    }

    /** Higher priority first. */
    @Override
    public int compareTo(@NotNull RegisteredServiceProvider<?> other) {
        return other.priority.compareTo(priority);
    }
}
