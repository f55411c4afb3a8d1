// Stand-in for dynmap's player list (org.dynmap.PlayerList): which players are hidden from the
// map, by name, case ignored.
package org.dynmap;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class PlayerList {

    private final Set<String> hidden = ConcurrentHashMap.newKeySet();

    public void hide(@NotNull String playerName) {
        hidden.add(playerName.toLowerCase(Locale.ROOT));
    }

    public void show(@NotNull String playerName) {
        hidden.remove(playerName.toLowerCase(Locale.ROOT));
    }

    public boolean isVisiblePlayer(@NotNull String playerName) {
        return !hidden.contains(playerName.toLowerCase(Locale.ROOT));
    }
}
