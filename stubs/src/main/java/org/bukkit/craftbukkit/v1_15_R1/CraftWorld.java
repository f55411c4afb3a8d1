// Stand-in for the server internals (1.15): the server's World implementation, holding the
// internal world it wraps. Abstract: a server's world class extends it and implements World.
package org.bukkit.craftbukkit.v1_15_R1;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

public abstract class CraftWorld implements World {

    private final net.minecraft.server.v1_15_R1.World handle;

    protected CraftWorld(@NotNull net.minecraft.server.v1_15_R1.World handle) {
        this.handle = handle;
    }

    /**
     * The internal world.
     */
    @NotNull
    public net.minecraft.server.v1_15_R1.World getHandle() {
        return handle;
    }
}
