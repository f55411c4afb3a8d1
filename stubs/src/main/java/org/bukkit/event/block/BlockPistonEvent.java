// Stand-in for the server API: the base of the events of a piston that extends or retracts.
package org.bukkit.event.block;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;
import org.jetbrains.annotations.NotNull;

public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {

    private final BlockFace direction;
    private boolean cancelled;

    /**
     * @param piston    the piston block
     * @param direction the way the piston pushes or pulls
     */
    protected BlockPistonEvent(@NotNull Block piston, @NotNull BlockFace direction) {
        super(piston);
        this.direction = direction;
    }

    public boolean isSticky() {
        return block.getType() == Material.STICKY_PISTON;
    }

    @NotNull
    public BlockFace getDirection() {
        return direction;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
