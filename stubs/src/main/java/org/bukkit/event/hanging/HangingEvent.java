// Stand-in for the server API: the base of the events that happen to a hanging entity
// (painting, item frame).
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

public abstract class HangingEvent extends Event {

    protected final Hanging hanging;

    protected HangingEvent(@NotNull Hanging hanging) {
        this.hanging = hanging;
    }

    @NotNull
    public Hanging getEntity() {
        return hanging;
    }
}
