// Stand-in for Pl3xMap's API (net.pl3x.map.core.registry.PlayerRegistry): the players Pl3xMap
// tracks, by UUID. A player is tracked from the first time they are asked for while online.
package net.pl3x.map.core.registry;

import java.util.UUID;

import net.pl3x.map.core.player.Player;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlayerRegistry extends Registry<Player> {

    /** The tracked player, or null when the player is neither tracked nor online. */
    @Nullable
    public synchronized Player get(@NotNull UUID uuid) {
        Player player = get(uuid.toString());
        if (player != null) {
            return player;
        }

        org.bukkit.entity.Player online = Bukkit.getPlayer(uuid);
        return online == null ? null : register(new Player(uuid, online.getName()));
    }
}
