/*
 * Orders a holder's trusted players by role priority, and a nation's lands with the capital first.
 */
package me.selsarel.lands.util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.player.CachedPlayer;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.role.impl.AbstractRole;

public class PlayerSorter {

    /**
     * Holds only static helpers, so it cannot be instantiated.
     */
    private PlayerSorter() {
    }

    public static void sortByPriority(final LandHolder landHolder, final List<CachedPlayer> members) {
        // Higher priority comes first and equal priorities sort by name, case-sensitive;
        // priorities 5 and 3 put the 5 first. Every member must have a role in the holder, or
        // getPriority throws.
        members.sort((t, t1) -> {
            final AbstractRole role = landHolder.getMemberOf(t.getUuid());
            final AbstractRole role2 = landHolder.getMemberOf(t1.getUuid());

            if (role2.getPriority() > role.getPriority()) {
                return 1;
            } else if (role.getPriority() == role2.getPriority()) {
                return t.getName().compareTo(t1.getName());
            } else {
                return -1;
            }
        });
    }

    public static List<CachedPlayer> getSortedEntries(final LandHolder holder) {
        List<CachedPlayer> list = new ArrayList<>();

        for (final UUID uuid : holder.getTrustedUIDs()) {
            // Each trusted UUID is resolved through the name cache's offline data.
            list.add(LandsLogger.getInstance().getNameCache().getOfflineData(uuid));
        }

        sortByPriority(holder, list);
        return list;
    }

    public static List<ClaimedLand> getMembers(final NationImpl nation) {
        final ClaimedLand capital = nation.getCapitalLand();

        final List<ClaimedLand> list = new ArrayList<>();
        list.add(capital);
        // The capital is filtered out of the member lands so it appears once, at the head; the
        // other lands keep their member-list order.
        list.addAll(nation.getMemberLands().stream().filter((t) -> !t.equals(capital)).collect(Collectors.toList()));
        return list;
    }

}
