// Stand-in for squaremap's API (xyz.jpenilla.squaremap.api.Squaremap): the running squaremap, with
// the worlds it renders, its icon images and its player visibility.
package xyz.jpenilla.squaremap.api;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

public class Squaremap {

    private final List<MapWorld> mapWorlds = new ArrayList<>();
    private final PlayerManager playerManager = new PlayerManager();
    private final Registry<BufferedImage> iconRegistry = new Registry<>();

    /** A squaremap that renders the given worlds. */
    public Squaremap(@NotNull Collection<? extends World> worlds) {
        worlds.forEach(world -> mapWorlds.add(new MapWorld(world)));
    }

    @NotNull
    public Collection<MapWorld> mapWorlds() {
        return new ArrayList<>(mapWorlds);
    }

    @NotNull
    public PlayerManager playerManager() {
        return playerManager;
    }

    @NotNull
    public Registry<BufferedImage> iconRegistry() {
        return iconRegistry;
    }
}
