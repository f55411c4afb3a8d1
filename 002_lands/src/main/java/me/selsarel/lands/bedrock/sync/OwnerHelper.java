/*
 * Moves or drops every stored holder tied to a member holder when that owner goes away or is
 * replaced. It walks each player info's chain of holders and matches owners by ULID.
 */
package me.selsarel.lands.bedrock.sync;

import me.selsarel.lands.Lands;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.util.UlidValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OwnerHelper extends Claimant<AbstractMemberHolder> {

    static void reassign(@NotNull AbstractMemberHolder oldOwner, @Nullable AbstractMemberHolder newOwner) {
        // Holders are matched by the old owner's ULID, not by object identity.
        UlidValue world = oldOwner.getUlid();

        Lands.getPlugin().getDatabase().getPlayerInfos().forEach(entry -> {
            // Each entry's holders form a linked chain, walked from its first holder through
            // next() until it reaches null.
            for (FlagHolder holder = entry.getFirstHolder(); holder != null; holder = holder.next()) {
                if (holder instanceof OwnerHelper helper) {
                    if (helper.getOwner().getUlid().equals(world)) {
                        if (newOwner == null) {
                            // With no new owner, the holder is deleted in a scheduled task, not at
                            // once. The return leaves the lambda, so the rest of this entry's
                            // chain is not visited.
                            LandsLogger.getScheduler().runTask(holder::delete);
                            return;
                        }

                        // A holder is saved only when it takes the new owner. If it refuses, it is
                        // left as it was.
                        if (helper.accepts(newOwner)) {
                            holder.save();
                        }
                    }
                }
            }
        });
    }

}
