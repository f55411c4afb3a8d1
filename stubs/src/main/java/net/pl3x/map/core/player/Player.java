// Stand-in for Pl3xMap's API (net.pl3x.map.core.player.Player): a player as Pl3xMap tracks them,
// with whether they are hidden from the map. A persistent change would outlast a restart; both
// kinds are kept alike here.
package net.pl3x.map.core.player;

import java.util.UUID;

import net.pl3x.map.core.Keyed;

import org.jetbrains.annotations.NotNull;

public class Player extends Keyed {

    private final UUID uuid;
    private final String name;
    private volatile boolean hidden;

    public Player(@NotNull UUID uuid, @NotNull String name) {
        super(uuid.toString());
        this.uuid = uuid;
        this.name = name;
    }

    @NotNull
    public UUID getUUID() {
        return uuid;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden, boolean persistent) {
        this.hidden = hidden;
    }
}
