// Stand-in for WorldEdit's API (com.sk89q.worldedit.WorldEdit): the entry point that opens edit
// sessions on a world.
package com.sk89q.worldedit;

import com.sk89q.worldedit.world.World;

import org.jetbrains.annotations.NotNull;

public final class WorldEdit {

    private static final WorldEdit INSTANCE = new WorldEdit();

    private WorldEdit() {
    }

    @NotNull
    public static WorldEdit getInstance() {
        return INSTANCE;
    }

    /** A session that makes changes to the world, until it is closed. */
    @NotNull
    public EditSession newEditSession(@NotNull World world) {
        return new EditSession(world);
    }
}
