// Stand-in for the server API: the base of the events that happen to one block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

public abstract class BlockEvent extends Event {

    protected final Block block;

    protected BlockEvent(@NotNull Block block) {
        this.block = block;
    }

    @NotNull
    public final Block getBlock() {
        return block;
    }
}
