package me.selsarel.lands.bedrock.sync;

import me.selsarel.lands.Lands;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.util.UlidValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Passes the areas of a replaced land on to the open menus that show them.
 */
public final class ClaimantHelper {

    private ClaimantHelper() {
    }

    /**
     * Each open area menu of the old land gets the area with the same ULID in the new land. A
     * menu whose area the new land lacks, or every one when the land is gone (null), is deleted.
     */
    public static void reassign(@NotNull ClaimedLand oldLand, @Nullable ClaimedLand newLand) {
        UlidValue land = oldLand.getUlid();

        Lands.getPlugin().getDatabase().getPlayerInfos().forEach(entry -> {
            for (FlagHolder<?, ?, ?, ?> holder = entry.getFirstHolder(); holder != null; holder = holder.next()) {
                if (holder instanceof AreaHolder areaHolder) {
                    AbstractArea area = areaHolder.getOwner();

                    if (area.getLand().getUlid().equals(land)) {
                        AbstractArea newArea = newLand == null ? null : newLand.getAreaByUlid(area.getUlid());
                        FlagHolder<?, ?, ?, ?> menu = holder;

                        if (newArea == null) {
                            // Deleted later, so the walk along the chain is not disturbed.
                            LandsLogger.getScheduler().runTask(menu::delete);
                        } else if (areaHolder.accepts(newArea)) {
                            menu.save();
                        }
                    }
                }
            }
        });
    }
}
