// Stand-in for squaremap's API (xyz.jpenilla.squaremap.api.BukkitAdapter): turns squaremap's
// world objects into the server's.
package xyz.jpenilla.squaremap.api;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    @NotNull
    public static World bukkitWorld(@NotNull MapWorld mapWorld) {
        return mapWorld.world();
    }
}
