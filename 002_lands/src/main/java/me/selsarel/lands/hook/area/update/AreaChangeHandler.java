package me.selsarel.lands.hook.area.update;

import me.selsarel.lands.Lands;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.player.OnlineLandPlayer;
import me.selsarel.lands.visualization.ChunkVisualization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Passes a changed or removed sub-area on to the area views of the online players, so that
 * outlines they are shown follow the area.
 */
public final class AreaChangeHandler {

    private AreaChangeHandler() {
    }

    /**
     * @param old     the area as it was known
     * @param current the area as it is now, or null when it was removed
     */
    public static void handleChange(@NotNull ClaimedArea old, @Nullable ClaimedArea current) {
        for (OnlineLandPlayer player : Lands.getPlugin().getDatabase().getPlayers()) {
            ChunkVisualization view = player.getViewStorage();

            if (view == null) {
                continue;
            }

            if (current == null) {
                view.removeArea(old);
            } else {
                view.update(current);
            }
        }
    }
}
