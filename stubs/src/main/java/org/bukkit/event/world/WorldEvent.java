// Stand-in for the server API: the base of the events that happen in one world.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

public abstract class WorldEvent extends Event {

    private final World world;

    protected WorldEvent(@NotNull World world) {
        this.world = world;
    }

    @NotNull
    public World getWorld() {
        return world;
    }
}
