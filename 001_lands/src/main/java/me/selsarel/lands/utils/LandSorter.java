/*
 * Orders land members and a nation's lands for display. Members are sorted by their role priority
 * in the land and then by name, and a nation's lands are listed with the capital first.
 */
package me.selsarel.lands.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.player.PlayerInfo;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandData;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.role.holder.RoleImpl;

public class LandSorter {

    private LandSorter() {
    }

    public static void sortByPriority(LandData data, List<PlayerInfo> memberList) {
        // Higher role priority first, equal priority by name
        Comparator<PlayerInfo> comparator = (left, right) -> {
            RoleImpl leftRole = data.getRoleOf(left.getUuid());
            RoleImpl rightRole = data.getRoleOf(right.getUuid());

            // Priorities 5 and 3 put the 5 first. With equal priorities, String.compareTo orders
            // the names case-sensitively, so "Zed" comes before "amy".
            if (rightRole.getPriority() > leftRole.getPriority()) {
                return 1;
            } else if (leftRole.getPriority() == rightRole.getPriority()) {
                return left.getName().compareTo(right.getName());
            } else {
                return -1;
            }
        };

        // List.sort is stable and sorts in place, so the caller's list itself is reordered.
        memberList.sort(comparator);
    }

    public static List<PlayerInfo> getSortedLands(LandData data) {
        List<PlayerInfo> infos = new ArrayList<>();

        // One PlayerInfo is looked up per member id before the list is sorted by priority.
        for (UUID uuid : data.getMemberUuids()) {
            infos.add(LandsLog.getServices().getPlayerManager().getPlayerInfo(uuid));
        }

        sortByPriority(data, infos);
        return infos;
    }

    public static List<ClaimedLand> getMembersOwnerFirst(NationImpl core) {
        ClaimedLand capital = core.getCapitalLand();
        List<ClaimedLand> all = new ArrayList<>();
        all.add(capital);
        // The other lands keep the land set's iteration order, and the capital is filtered out by
        // id so it appears only once.
        all.addAll(core.getLandSet().stream().filter(b -> b.getId() != capital.getId()).collect(Collectors.toList()));
        return all;
    }

}
