package me.selsarel.lands.framework.util;

import me.selsarel.lands.common.LandsLogger;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

/**
 * Hands the plug-in's events to the server, so that listeners of other plug-ins see them, and
 * reports whether one of them cancelled it.
 */
public final class EventManager {

    /**
     * Whether every event called is logged ({@code logging.api-events} in config.yml).
     */
    public static boolean logApiEvents = false;

    private EventManager() {
    }

    /**
     * Calls the event on the server.
     *
     * @return true if the event can be cancelled and a listener cancelled it
     */
    public static boolean callEvent(@NotNull Event event) {
        if (logApiEvents) {
            LandsLogger.info("[API] Calling event " + event.getEventName() + (event.isAsynchronous() ? " (async)" : ""));
        }

        Bukkit.getPluginManager().callEvent(event);

        boolean cancelled = event instanceof Cancellable && ((Cancellable) event).isCancelled();
        if (logApiEvents && cancelled) {
            LandsLogger.info("[API] Event " + event.getEventName() + " was cancelled.");
        }

        return cancelled;
    }

    // The same call, under the other names its callers use.

    public static boolean call(@NotNull Event event) {
        return callEvent(event);
    }

    public static boolean fire(@NotNull Event event) {
        return callEvent(event);
    }

    public static boolean fireEvent(@NotNull Event event) {
        return callEvent(event);
    }

    public static boolean callCancellable(@NotNull Event event) {
        return callEvent(event);
    }

    public static boolean callCancelled(@NotNull Event event) {
        return callEvent(event);
    }
}
