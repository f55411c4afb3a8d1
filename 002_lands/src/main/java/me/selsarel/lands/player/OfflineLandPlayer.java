/*
 * Read-only snapshot of a player who is not online, answering the OfflinePlayer queries from the
 * UUID, name, land collection and edit land given to the constructor.
 */
package me.selsarel.lands.player;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.player.OfflinePlayer;
import me.selsarel.lands.area.ClaimedLand;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OfflineLandPlayer implements OfflinePlayer {

    protected final UUID uuid;
    protected final String name;
    protected final Collection<ClaimedLand> lands;
    @Nullable protected ClaimedLand editLand;

    public OfflineLandPlayer(
            UUID uuid,
            String name,
            @Nullable Collection<ClaimedLand> lands,
            @Nullable ClaimedLand editLand) {
        // A null or empty collection becomes the shared empty list, so getLands never returns null
        // and getSize is 0 in both cases. A non-empty collection is kept by reference.
        this.lands = lands == null || lands.isEmpty() ? Collections.emptyList() : lands;
        this.name = name;
        this.uuid = uuid;
        this.editLand = editLand;
    }

    public @Override @NotNull String getName() {
        return name;
    }

    public @Nullable ClaimedLand getCurrentEditLand() {
        return editLand;
    }

    public @Override @NotNull Collection<? extends Land> getLands() {
        return lands;
    }

    public @Override @NotNull UUID getUID() {
        return uuid;
    }

    public @Override int getSize() {
        return lands.size();
    }

    /**
     * Returns the same value as getCurrentEditLand, typed as the API Land.
     */
    public @Override @Nullable Land getEditLand() {
        return getCurrentEditLand();
    }
}
