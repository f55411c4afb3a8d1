// Stand-in for squaremap's API (xyz.jpenilla.squaremap.api.PlayerManager): which players are hidden
// from the map. A persistent change would outlast a restart; both kinds are kept alike here.
package xyz.jpenilla.squaremap.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class PlayerManager {

    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();

    public void hide(@NotNull UUID player, boolean persistent) {
        hidden.add(player);
    }

    public void show(@NotNull UUID player, boolean persistent) {
        hidden.remove(player);
    }

    public boolean hidden(@NotNull UUID player) {
        return hidden.contains(player);
    }
}
