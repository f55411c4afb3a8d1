// Stand-in for Pl3xMap's API (net.pl3x.map.core.Pl3xMap): the running Pl3xMap, with its worlds,
// icons and players.
package net.pl3x.map.core;

import java.util.Collection;

import net.pl3x.map.core.image.IconImage;
import net.pl3x.map.core.registry.PlayerRegistry;
import net.pl3x.map.core.registry.Registry;
import net.pl3x.map.core.world.World;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Pl3xMap {

    private static volatile Pl3xMap api;

    private final Registry<World> worldRegistry = new Registry<>();
    private final Registry<IconImage> iconRegistry = new Registry<>();
    private final PlayerRegistry playerRegistry = new PlayerRegistry();

    /** A Pl3xMap that renders the worlds of these names. */
    public Pl3xMap(@NotNull Collection<String> worldNames) {
        worldNames.forEach(name -> worldRegistry.register(new World(name)));
    }

    /** The running Pl3xMap, or null while it is not enabled. */
    @Nullable
    public static Pl3xMap api() {
        return api;
    }

    /** Set when Pl3xMap is enabled, null when it is disabled. */
    public static void register(@Nullable Pl3xMap instance) {
        api = instance;
    }

    @NotNull
    public Registry<World> getWorldRegistry() {
        return worldRegistry;
    }

    @NotNull
    public Registry<IconImage> getIconRegistry() {
        return iconRegistry;
    }

    @NotNull
    public PlayerRegistry getPlayerRegistry() {
        return playerRegistry;
    }
}
