/*
 * Moves or drops holders tied to a claimed land when that land is replaced or removed, in three
 * passes. First it runs the owner pass from OwnerHelper, since a land is also a member holder.
 * Then it runs the same chain walk for LandClaimant holders, matching by ULID. Last it hands both
 * lands to ClaimantHelper.
 */
package me.selsarel.lands.bedrock.sync.land;

import me.selsarel.lands.Lands;
import me.selsarel.lands.bedrock.sync.Claimant;
import me.selsarel.lands.bedrock.sync.ClaimantHelper;
import me.selsarel.lands.bedrock.sync.OwnerHelper;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.util.UlidValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LandClaimant extends Claimant<ClaimedLand> {

    static void reassign(@NotNull ClaimedLand oldLand, @Nullable ClaimedLand newLand) {
        OwnerHelper.reassign(oldLand, newLand);

        // Matching is by the old land's ULID, the same key the owner pass used.
        UlidValue world = oldLand.getUlid();

        Lands.getPlugin().getDatabase().getPlayerInfos().forEach(entry -> {
            for (FlagHolder holder = entry.getFirstHolder(); holder != null; holder = holder.next()) {
                if (holder instanceof LandClaimant claimant) {
                    if (claimant.getOwner().getUlid().equals(world)) {
                        // A null new land schedules deletion and ends this entry's walk, as the
                        // owner pass does.
                        if (newLand == null) {
                            LandsLogger.getScheduler().runTask(holder::delete);
                            return;
                        }

                        // Only holders that accept the new land are saved, and the others keep
                        // their old state.
                        if (claimant.accepts(newLand)) {
                            holder.save();
                        }
                    }
                }
            }
        });

        // Runs after both passes, with the same old and new land.
        ClaimantHelper.reassign(oldLand, newLand);
    }

}
