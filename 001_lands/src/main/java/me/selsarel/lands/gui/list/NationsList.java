/*
 * Shows the target player's nations as menu entries and sends clicks on them to other menus.
 * loadItems fills the nations list from the target's nation set in sorted order. getItemCount and
 * addEntry then read that list by position, so they depend on loadItems having run, because the
 * field is null until then. Each entry's item key reflects how the nation relates to the target,
 * and its placeholders are filled from the nation.
 */
package me.selsarel.lands.gui.list;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.gui.admin.relations.RelationsMenu;
import me.selsarel.lands.gui.nation.NationMenu;
import me.selsarel.lands.framework.player.AreaFilter;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

public class NationsList extends FlagMenu {

    private List<NationImpl> nations;

    public NationsList(AreaFilter player, AreaFilter saveData) {
        super("player_nations", player, saveData);
        init();
    }

    @Override
    protected void loadItems() {
        // The list and the owner check use the target, not the viewing player.
        final UUID uid = target.getUID();

        // Nations owned by the player come first, the rest is ordered by name (descending)
        this.nations = ((LandPlayerBase) target).getNationSet().stream().sorted((first, second) -> {
            boolean firstOwner = first.getOwnerUID().equals(uid);
            boolean secondOwner = second.getOwnerUID().equals(uid);

            if (secondOwner == firstOwner) {
                // When both have the same ownership, names decide in reverse order. With first
                // "Alpha" and second "Beta", compareTo returns a positive number, so Beta is
                // placed before Alpha.
                return second.getName().compareTo(first.getName());
            } else {
                // Exactly one of the two is owned here. Returning 1 when second is owned puts
                // second ahead, and -1 puts first ahead.
                return secondOwner ? 1 : -1;
            }
        }).collect(Collectors.toList());
    }

    @Override
    protected void addButtons() {
    }

    @Override
    protected int getItemCount() {
        return nations.size();
    }

    @Override
    protected void addEntry(int slot, int position) {
        NationImpl nation = nations.get(position);
        // The edit land can be null, and the key choice below checks for that before asking for
        // its nation.
        ClaimedLand editLand = ((LandPlayerBase) target).getEditLandOrNull();
        // Key priority: the edit land's nation, then a nation owned by the target, then a plain
        // nation.
        GuiItemHelper.addItem(this, editLand != null && nation.equals(editLand.getNation()) ? "nation_edit" : nation.getOwnerUID().equals(target.getUID()) ? "nation_own" : "nation", slot, nation.getIconOrOwnerHead(),
                new String[]{"{nation}", "{lands}", "{chunks}", "{members}"},
                () -> {
                    // The supplier reads the nation each time it is called, so the values reflect
                    // the nation at that moment.
                    return new String[]{nation.getColorName(), String.valueOf(nation.getMemberCount()), String.valueOf(nation.getChunksAmount()),
                            String.valueOf(nation.getMembersAmount())};
                }, null, null, response -> handleClick(response, nation));
    }

    private boolean handleClick(InventoryClickEvent response, final NationImpl nation) {
        // Only a plain right click opens relations. Every other click type, shift-right included,
        // opens the nation menu.
        if (response.getClick() == ClickType.RIGHT) {
            new RelationsMenu(viewer, target, nation).open();
        } else {
            new NationMenu(viewer, target, nation).open();
        }

        return false;
    }
}
