// Stand-in server (for the Bukkit server API): services that plug-ins register for each other, best priority first.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps each service's registrations in a list that register rebuilds, sorted, from a copy under
 * the list's lock, so load and getRegistration can take the list's head.
 */
public final class StandInServicesManager implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new ConcurrentHashMap<>();

    @Override
    public <T> void register(@NotNull Class<T> service, @NotNull T provider, @NotNull Plugin plugin, @NotNull ServicePriority priority) {
        // Unlike Bukkit, which fires ServiceRegisterEvent on registering and
        // ServiceUnregisterEvent on removal, this stub fires no event.
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new CopyOnWriteArrayList<>());
        synchronized (list) {
            List<RegisteredServiceProvider<?>> sorted = new ArrayList<>(list);
            sorted.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
            sorted.sort(null);
            list.clear();
            list.addAll(sorted);
        }
    }

    @Override
    public void unregisterAll(@NotNull Plugin plugin) {
        providers.values().forEach(list -> list.removeIf(registration -> registration.getPlugin() == plugin));
    }

    @Override
    public void unregister(@NotNull Object provider) {
        providers.values().forEach(list -> list.removeIf(registration -> registration.getProvider() == provider));
    }

    @Override
    public <T> @Nullable T load(@NotNull Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable RegisteredServiceProvider<T> getRegistration(@NotNull Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> @NotNull Collection<RegisteredServiceProvider<T>> getRegistrations(@NotNull Class<T> service) {
        List<RegisteredServiceProvider<T>> result = new ArrayList<>();
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        if (list != null) {
            list.forEach(registration -> result.add((RegisteredServiceProvider<T>) registration));
        }
        return result;
    }

    @Override
    public <T> boolean isProvidedFor(@NotNull Class<T> service) {
        return getRegistration(service) != null;
    }
}
