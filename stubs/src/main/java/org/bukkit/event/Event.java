// Stand-in for the Bukkit server API (org.bukkit.event.Event): something that happened, handed to listeners by the plugin manager.
package org.bukkit.event;

import org.jetbrains.annotations.NotNull;

public abstract class Event {
    private final boolean async;
    private String name;

    public Event() {
        this(false);
    }

    /** isAsync: the event is fired off the server thread. */
    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public @NotNull String getEventName() {
        if (name == null) {
            name = getClass().getSimpleName();
        }
        return name;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    /**
     * The handler list of this event's class. Listeners are kept by the plugin manager, which hands an event
     * to every handler whose parameter type it is an instance of, so subclasses need not override this.
     */
    public @NotNull HandlerList getHandlers() {
        return HandlerList.of(getClass());
    }

    /** Whether a handler lets the event go on; used by events with a result. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
