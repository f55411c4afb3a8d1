package me.selsarel.lands.gui.list2;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import me.selsarel.lands.framework.gui.item.button.inventory.ownershipStatus;
import me.selsarel.lands.framework.gui.menu.inventory.ListMenu;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.gui.inventory.member.relations.RelationMenu;
import me.selsarel.lands.gui.nation.NationMenu;
import me.selsarel.lands.player.PlayerContext;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

public class NationsList extends ListMenu {

    private List<NationImpl> nations;

    public NationsList(PlayerContext player, PlayerContext saveData) {
        super("player_nations", player, saveData);
        build();
    }

    @Override
    protected void load() {
        // The list and the owner check use saveData, not the viewing player.
        final UUID uid = saveData.getUID();

        // Nations owned by the player come first, the rest is ordered by name (descending)
        this.nations = ((PlayerLandData) saveData).getOwnedMemberLands().stream().sorted((first, second) -> {
            boolean firstOwner = first.getOwnerUID().equals(uid);
            boolean secondOwner = second.getOwnerUID().equals(uid);

            if (secondOwner == firstOwner) {
                return second.getName().compareTo(first.getName());
            } else {
                return secondOwner ? 1 : -1;
            }
        }).collect(Collectors.toList());
    }

    @Override
    protected void addFooter() {
    }

    @Override
    protected int count() {
        return nations.size();
    }

    @Override
    protected void renderItem(int slot, int position) {
        NationImpl nation = nations.get(position);
        // editLand may be null; the null check keeps "nation_edit" from being picked then.
        ClaimedLand editLand = ((PlayerLandData) saveData).editLand;
        // Key priority: the edit land's nation, then a nation owned by saveData, then a plain
        // nation.
        ownershipStatus.addButton(this, editLand != null && nation.equals(editLand.nation) ? "nation_edit" : nation.getOwnerUID().equals(saveData.getUID()) ? "nation_own" : "nation", slot, nation.getIconOrDefault(),
                new String[]{"{nation}", "{lands}", "{chunks}", "{members}"},
                () -> {
                    return new String[]{nation.getColorName(), String.valueOf(nation.getLandsAmount()), String.valueOf(nation.getChunksAmount()),
                            String.valueOf(nation.getMembersAmount())};
                }, null, null, response -> handleClick(response, nation));
    }

    private boolean handleClick(InventoryClickEvent response, final NationImpl nation) {
        // Only a plain right click opens relations; shift-right and every other click open
        // NationMenu.
        if (response.getClick() == ClickType.RIGHT) {
            new RelationMenu(player, saveData, nation).open();
        } else {
            new NationMenu(player, saveData, nation).open();
        }

        return false;
    }
}
