/*
 * Stored player record built from fields or JSON, whose connection status also counts a recorded
 * server.
 */
package me.selsarel.lands.player;

import com.google.gson.JsonObject;

import java.util.UUID;

import me.selsarel.lands.framework.player.LandPlayerData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SavedLandPlayer extends LandPlayerData {

    public SavedLandPlayer(
            @NotNull UUID uniqueId, @NotNull String name, @Nullable String server, boolean connected) {
        super(uniqueId, name, server, connected);
    }

    public SavedLandPlayer(@NotNull JsonObject json) {
        super(json);
    }

    @Override
    public boolean isConnected() {
        // A player counts as connected whenever hasServer is true, even if the stored connected
        // flag is false.
        return hasServer() || super.isConnected();
    }
}
