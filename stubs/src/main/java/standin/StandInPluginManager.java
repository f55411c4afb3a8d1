// Stand-in server (for the Bukkit server API): loads plug-ins from their plugin.yml, enables and disables
// them, and hands events to their @EventHandler methods.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final AtomicLong order = new AtomicLong();

    StandInPluginManager(@NotNull StandInServer server) {
        this.server = server;
    }

    /**
     * Loads every plug-in whose plugin.yml is on the class path: reads the description, makes the main
     * class, gives it its data folder (plugins/&lt;name&gt;/ under the working folder) and registers its
     * commands. onLoad is not called here (see StandInServer.loadPlugins).
     */
    @NotNull List<Plugin> loadFromClassPath(@NotNull ClassLoader loader) throws IOException, InvalidDescriptionException, ReflectiveOperationException {
        List<Plugin> loaded = new ArrayList<>();
        Set<URL> seen = new LinkedHashSet<>();
        Enumeration<URL> found = loader.getResources("plugin.yml");
        while (found.hasMoreElements()) {
            seen.add(found.nextElement());
        }
        for (URL url : seen) {
            PluginDescriptionFile description;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                description = new PluginDescriptionFile(reader);
            }
            loaded.add(loadPlugin(description, loader));
        }
        return loaded;
    }

    /** Makes the plug-in of the description; its main class must extend JavaPlugin. */
    public @NotNull Plugin loadPlugin(@NotNull PluginDescriptionFile description, @NotNull ClassLoader loader) throws ReflectiveOperationException {
        if (getPlugin(description.getName()) != null) {
            throw new IllegalStateException("A plugin named " + description.getName() + " is already loaded");
        }
        Class<?> main = Class.forName(description.getMain(), true, loader);
        if (!JavaPlugin.class.isAssignableFrom(main)) {
            throw new ClassCastException("main class `" + description.getMain() + "' does not extend JavaPlugin");
        }
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        File dataFolder = new File(server.getWorkFolder(), "plugins" + File.separator + description.getName());
        plugin.init(server, description, dataFolder, loader);
        synchronized (plugins) {
            plugins.put(description.getName().toLowerCase(Locale.ROOT), plugin);
        }
        server.registerCommands(plugin);
        return plugin;
    }

    @Override
    public @Nullable Plugin getPlugin(@NotNull String name) {
        synchronized (plugins) {
            return plugins.get(name.replace(' ', '_').toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public Plugin @NotNull [] getPlugins() {
        synchronized (plugins) {
            return plugins.values().toArray(new Plugin[0]);
        }
    }

    @Override
    public boolean isPluginEnabled(@NotNull String name) {
        return isPluginEnabled(getPlugin(name));
    }

    @Override
    public boolean isPluginEnabled(@Nullable Plugin plugin) {
        return plugin != null && plugin.isEnabled() && getPlugin(plugin.getName()) == plugin;
    }

    @Override
    public void enablePlugin(@NotNull Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        server.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable error) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", error);
        }
    }

    /** Calls onDisable, then drops the plug-in's tasks, services and event handlers. */
    @Override
    public void disablePlugin(@NotNull Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        server.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable error) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", error);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        unregister(plugin, Event.class);
    }

    /**
     * Registers each @EventHandler method of the listener (its class's own methods of any access, and
     * inherited public ones) that takes one event. The plug-in must be enabled.
     */
    @Override
    public void registerEvents(@NotNull Listener listener, @NotNull Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        // By signature, so that an overridden method counts once (the most derived one).
        Map<String, Method> methods = new LinkedHashMap<>();
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (type == listener.getClass() || Modifier.isPublic(method.getModifiers())) {
                    methods.putIfAbsent(method.getName() + java.util.Arrays.toString(method.getParameterTypes()), method);
                }
            }
        }
        for (Method method : methods.values()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                server.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, parameters[0].asSubclass(Event.class), annotation.priority(),
                    annotation.ignoreCancelled(), order.incrementAndGet()));
        }
    }

    /** Removes the handlers of the plug-in or listener whose event type is the given one or a subtype of it. */
    public void unregister(@NotNull Object pluginOrListener, @NotNull Class<?> eventType) {
        handlers.removeIf(handler -> (handler.plugin == pluginOrListener || handler.listener == pluginOrListener) && eventType.isAssignableFrom(handler.eventType));
    }

    /**
     * Hands the event to each handler whose parameter type it is an instance of, from LOWEST to MONITOR
     * (in the order of registration within a priority), skipping cancelled events for handlers that
     * ignore them. A handler's exception is logged; the others still run.
     */
    @Override
    public void callEvent(@NotNull Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.eventType.isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing((Handler handler) -> handler.priority).thenComparingLong(handler -> handler.order));
        for (Handler handler : matching) {
            if (!handler.plugin.isEnabled()) {
                continue;
            }
            if (handler.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + handler.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final Class<? extends Event> eventType;
        final EventPriority priority;
        final boolean ignoreCancelled;
        final long order;

        Handler(Plugin plugin, Listener listener, Method method, Class<? extends Event> eventType, EventPriority priority, boolean ignoreCancelled, long order) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.eventType = eventType;
            this.priority = priority;
            this.ignoreCancelled = ignoreCancelled;
            this.order = order;
        }
    }
}
