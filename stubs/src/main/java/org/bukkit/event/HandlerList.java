// Stand-in for the Bukkit server API (org.bukkit.event.HandlerList): the handlers of an event type.
package org.bukkit.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

import standin.StandInPluginManager;

/**
 * Handlers are registered with the plugin manager (which dispatches by the handler's parameter type); a
 * HandlerList names one event class and removes handlers from the manager.
 */
public class HandlerList {
    private static final Map<Class<?>, HandlerList> LISTS = new ConcurrentHashMap<>();

    private final Class<?> eventClass;

    /** For an event class's static handler list: the list is that of the class constructing it. */
    public HandlerList() {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        this.eventClass = Event.class.isAssignableFrom(caller) ? caller : Event.class;
        if (eventClass == caller) {
            LISTS.putIfAbsent(eventClass, this);
        }
    }

    private HandlerList(Class<?> eventClass) {
        this.eventClass = eventClass;
    }

    static HandlerList of(Class<?> eventClass) {
        return LISTS.computeIfAbsent(eventClass, HandlerList::new);
    }

    /** Removes the listener's handlers for this list's event type (and its subtypes). */
    public void unregister(@NotNull Listener listener) {
        manager().unregister(listener, eventClass);
    }

    /** Removes the plug-in's handlers for this list's event type (and its subtypes). */
    public void unregister(@NotNull Plugin plugin) {
        manager().unregister(plugin, eventClass);
    }

    /** Removes every handler that the plug-in registered. */
    public static void unregisterAll(@NotNull Plugin plugin) {
        manager().unregister(plugin, Event.class);
    }

    /** Removes every handler of the listener. */
    public static void unregisterAll(@NotNull Listener listener) {
        manager().unregister(listener, Event.class);
    }

    private static StandInPluginManager manager() {
        return (StandInPluginManager) Bukkit.getPluginManager();
    }
}
