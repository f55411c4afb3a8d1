// Stand-in for WorldEdit's API (com.sk89q.worldedit.EditSession): the changes made to one world,
// counted; closing it ends the session.
package com.sk89q.worldedit;

import com.sk89q.worldedit.world.World;

import org.jetbrains.annotations.NotNull;

public class EditSession implements AutoCloseable {

    private final World world;
    private int changed;
    private boolean closed;

    public EditSession(@NotNull World world) {
        this.world = world;
    }

    @NotNull
    public World getWorld() {
        return world;
    }

    /** The number of blocks changed in this session. */
    public int getBlockChangeCount() {
        return changed;
    }

    /** Counts a changed block; a closed session refuses changes. */
    public void countChange() {
        if (closed) {
            throw new IllegalStateException("The edit session is closed");
        }
        changed++;
    }

    @Override
    public void close() {
        closed = true;
    }
}
