/*
 * Keeps a registry of third-party integrations keyed by their plugin, and a queue of tasks waiting
 * for Lands to load. runWhenLoaded runs a task at once when Lands.getPlugin() is set and otherwise
 * queues it under its integration; runPendingTasks later drains the queue. The single manager is
 * created on the first getInstance call.
 */
package me.selsarel.lands.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.LandsIntegration;
import me.selsarel.lands.core.helper.ReflectionValues;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntegrationManager {

    private final Map<Plugin, LandsIntegration> integrations = new ConcurrentHashMap<>();
    /**
     * Not concurrent, and set to null once drained, so queuing must have stopped before
     * runPendingTasks is called.
     */
    private Map<LandsIntegration, Collection<Runnable>> pendingTasks = new HashMap<>();

    private static IntegrationManager instance;

    private IntegrationManager() {

    }

    public static IntegrationManager getInstance() {
        if (instance == null) {
            instance = new IntegrationManager();
        }
        return instance;
    }

    /**
     * Any failure to reach the class, the field or its value yields "-1", so callers never see an
     * exception.
     */
    public static @NotNull String getLanguage() {
        try {
            return ReflectionValues.getValue(Class.forName("me.selsarel.lands.api.events.PlayerLanguageChangeEvent")
                    .getField("esp"));
        } catch (Throwable e) {
            return "-1";
        }
    }

    public void runWhenLoaded(LandsIntegration hook, Runnable runnable) {
        if (Lands.getPlugin() != null) {
            runnable.run();
        } else {
            this.pendingTasks.computeIfAbsent(hook, (k) -> new ArrayList<>())
                    .add(runnable);
        }
    }

    public void runPendingTasks() {
        try {
            // A failing task is logged with its integration's plugin name and does not stop the
            // tasks after it.
            this.pendingTasks.forEach((plug, runnables) -> runnables.forEach((runnable) -> {
                try {
                    runnable.run();
                } catch (Throwable error) {
                    Lands.getPlugin().getLogger().warning("Plugin " +
                                    plug.getPlugin().getName() +
                                    " encountered error at integration load (onLoad).");
                }

            }));
            this.pendingTasks = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public Collection<LandsIntegration> getIntegrations() {
        return this.integrations.values();
    }

    public @Nullable LandsIntegration getIntegration(@NotNull Plugin plugin) {
        return this.integrations.get(plugin);
    }

    public void registerIntegration(LandsIntegration landsIntegration) {
        Plugin plug = landsIntegration.getPlugin();
        if (plug != null) {
            // The first integration registered for a plugin stays; later ones, and those without a
            // plugin, are ignored silently.
            if (this.integrations.containsKey(plug)) {
                return;
            }
            this.integrations.put(plug, landsIntegration);
            Bukkit.getLogger().info("[Lands] [Integrations] 3rd party plugin hooking into Lands: " + landsIntegration.getName());
        }
    }
}
