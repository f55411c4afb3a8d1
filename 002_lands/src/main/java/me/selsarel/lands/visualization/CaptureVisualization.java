/*
 * Shows a fixed set of chunks as SimpleVisualization does, but reports the CAPTURE mode and says
 * it is permanent.
 */
package me.selsarel.lands.visualization;

import java.util.Set;

import me.selsarel.lands.impl.blockcoord.chunk.LandChunkCoord;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.selection.AbstractSelection;

public class CaptureVisualization extends SimpleVisualization {

    public CaptureVisualization(final LandPlayerBase player, final Set<LandChunkCoord> chunks) {
        super(player, chunks);
    }

    @Override
    public AbstractSelection.Mode getType() {
        return AbstractSelection.Mode.CAPTURE;
    }

    @Override
    public boolean isPermanent() {
        return true;
    }
}
