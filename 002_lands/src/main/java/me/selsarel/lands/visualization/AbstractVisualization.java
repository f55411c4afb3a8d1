/*
 * Base for selection-backed visualizations, with one constructor that falls back to
 * ClaimLimits.DEFAULT_RADIUS. It also works out the height at which outlines are drawn: one block
 * above the given location plus a configured offset, kept inside the container's Y range when a
 * container is given.
 */
package me.selsarel.lands.visualization;

import me.selsarel.lands.framework.utils.ClaimLimits;
import me.selsarel.lands.api.player.Visualization;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.selection.AbstractSelection;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.Location;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractVisualization extends AbstractSelection implements Visualization {

    public AbstractVisualization(final LandPlayerBase player, final boolean addBorders, @Nullable Long interval) {
        super(player, ClaimLimits.DEFAULT_RADIUS, addBorders, interval);
    }

    public AbstractVisualization(final LandPlayerBase player, final int radius, final boolean addBorders, @Nullable Long interval) {
        super(player, radius, addBorders, interval);
    }

    public int getTargetY(Location loc, LandContainer handler) {
        LandsConfig config = LandsConfig.getInstance();
        // For example, block Y 64 with visualization.offset 2 gives 67.
        int targetY = loc.getBlockY() + 1 + config.getInt("visualization.offset");

        if (handler == null) {
            // With no container there are no bounds, so the raw height is used.
            return targetY;
        }

        return clampY(handler, targetY);
    }

    /**
     * Pulls targetY into [min, max] of the container. With a range of 0 to 255, 300 becomes 255
     * and -5 becomes 0.
     */
    protected int clampY(LandContainer handler, int targetY) {
        if (targetY < handler.getMinYLevel()) {
            targetY = handler.getMinYLevel();
        } else if (targetY > handler.getMaxYLevel()) {
            targetY = handler.getMaxYLevel();
        }

        return targetY;
    }
}
