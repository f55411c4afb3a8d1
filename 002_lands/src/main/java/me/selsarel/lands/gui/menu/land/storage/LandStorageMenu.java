package me.selsarel.lands.gui.menu.land.storage;

import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;

import org.jetbrains.annotations.NotNull;

/**
 * A player looking into the storage of a land (its shared inventory). Made, it opens the storage
 * to the player; the player's data keeps it until the view is closed, which marks the land for
 * saving, as its items may have changed.
 */
public class LandStorageMenu {

    private final LandPlayerBase player;
    private final ClaimedLand land;
    private boolean closed;

    public LandStorageMenu(@NotNull LandPlayerBase player, @NotNull ClaimedLand land) {
        this.player = player;
        this.land = land;
        player.setStorageInventory(this);
    }

    @NotNull
    public LandPlayerBase getPlayer() {
        return player;
    }

    @NotNull
    public ClaimedLand getLand() {
        return land;
    }

    /**
     * Ends the view once: the land's storage is saved with the land.
     */
    public void close() {
        if (closed) {
            return;
        }

        closed = true;
        land.setSaveChange();
    }
}
