/*
 * Moves or drops holders tied to a nation when that nation is replaced or removed. It first runs
 * the owner pass from OwnerHelper, since a nation is also a member holder. Then it walks every
 * player info's holder chain for SubLandClaimant holders whose owner has the old nation's ULID.
 */
package me.selsarel.lands.bedrock.sync.land;

import me.selsarel.lands.Lands;
import me.selsarel.lands.bedrock.sync.Claimant;
import me.selsarel.lands.bedrock.sync.OwnerHelper;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.util.UlidValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SubLandClaimant extends Claimant<NationImpl> {

    static void reassign(@NotNull NationImpl oldNation, @Nullable NationImpl newNation) {
        OwnerHelper.reassign(oldNation, newNation);

        // Holders are matched by this ULID, not by object identity.
        UlidValue world = oldNation.getUlid();

        Lands.getPlugin().getDatabase().getPlayerInfos().forEach(entry -> {
            for (FlagHolder holder = entry.getFirstHolder(); holder != null; holder = holder.next()) {
                if (holder instanceof SubLandClaimant sub) {
                    if (sub.getOwner().getUlid().equals(world)) {
                        if (newNation == null) {
                            // With no new nation, the holder is deleted in a scheduled task, and
                            // the return skips the rest of this entry's chain.
                            LandsLogger.getScheduler().runTask(holder::delete);
                            return;
                        }

                        // Saves only holders that accept the new nation.
                        if (sub.accepts(newNation)) {
                            holder.save();
                        }
                    }
                }
            }
        });
    }

}
