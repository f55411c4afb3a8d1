// Stand-in for the server API: the base of the events that a player causes.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

public abstract class PlayerEvent extends Event {

    protected final Player player;

    protected PlayerEvent(@NotNull Player player) {
        this.player = player;
    }

    @NotNull
    public final Player getPlayer() {
        return player;
    }
}
