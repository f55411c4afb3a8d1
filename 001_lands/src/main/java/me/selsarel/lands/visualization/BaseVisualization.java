/*
 * Common base for the visualizations that passes the radius and auto-update settings up to
 * AbstractVisualization, using ClaimLimits.DEFAULT_RADIUS when no radius is given, and works out
 * the height at which borders are drawn.
 */
package me.selsarel.lands.visualization;

import me.selsarel.lands.api.player.Visualization;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.util.common.ClaimLimits;
import me.selsarel.lands.util.visual.AbstractVisualization;

import org.bukkit.Location;
import org.jetbrains.annotations.Nullable;

public abstract class BaseVisualization extends AbstractVisualization implements Visualization {

    public BaseVisualization(PlayerLandData user, boolean borderAutoUpdate, @Nullable Long borderInterval) {
        super(user, ClaimLimits.DEFAULT_RADIUS, borderAutoUpdate, borderInterval);
    }

    public BaseVisualization(PlayerLandData user, int radius, boolean borderAutoUpdate, @Nullable Long borderInterval) {
        super(user, radius, borderAutoUpdate, borderInterval);
    }

    /**
     * One block above the player's block plus the configured offset, clamped to the container's
     * height range if a container is given; e.g. y 64 with offset 2 gives 67, or 60 if the
     * container's top is 60.
     */
    public int getViewY(Location location, LandContainer container) {
        int y = location.getBlockY() + 1 + LandsConfig.getInstance().getInt("visualization.offset");
        return container != null ? clampY(container, y) : y;
    }

    /**
     * Values below the bottom become the bottom and values above the top become the top; others
     * pass through.
     */
    protected int clampY(LandContainer container, int y) {
        return y < container.getBottomY() ? container.getBottomY() :
                y > container.getTopY() ? container.getTopY() : y;
    }
}
