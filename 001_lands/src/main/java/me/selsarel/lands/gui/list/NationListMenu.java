/*
 * Paged list of nations that uses the base class filter with no further narrowing. Each slot shows
 * the nation's name, owner, land count and sorting values, with the owner's head as the icon.
 * Right-click opens the info view, and any other click spawns the player at the nation's capital
 * land.
 */
package me.selsarel.lands.gui.list;

import java.util.stream.Collectors;

import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.common.inventory.element.builder.menu.ItemFactory;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.admin.relations.ObjectInfoMenu;
import me.selsarel.lands.gui.land.LandMenu;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.sorting.LeaderboardContext;

import org.bukkit.event.inventory.ClickType;
import org.jetbrains.annotations.NotNull;

public class NationListMenu extends AbstractListMenu<Nation> {

    public NationListMenu(PlayerContext context, PlayerContext landPlayer, @NotNull LeaderboardContext<Nation> sorting) {
        super(context, landPlayer, sorting);
        init();
    }

    @Override
    protected void load() {
        this.items = filterItems(playerContext.getPlayer()).collect(Collectors.toList());
    }

    @Override
    protected void populateItem(int slot, int index) {
        NationImpl nation = (NationImpl) items.get(index);
        // Computed once per slot with rank index + 1; row 0 holds placeholder keys and row 1 their
        // values, appended after the three fixed entries in the same order.
        String[][] placeholders = sorting.handleParseMenuItem(index + 1, nation);

        ItemFactory.addItem(this, "nation", slot, LandsLog.getInstance().getPlayerManager().getPlayer(nation.getOwnerUID()).getHead(),
                concatArrays(new String[]{"{nation}", "{owner}", "{lands}"}, placeholders[0]),
                () -> concatArrays(new String[]{nation.getColorName(),
                        LandsLog.getInstance().getPlayerManager().getPlayer(nation.getOwnerUID()).getName(),
                                String.valueOf(nation.getLandsAmount())},
                        placeholders[1]), null, null, event -> {
                            // Only a plain right-click opens info, because shift-right and every
                            // other click type go to the spawn path.
                            if (event.getClick() == ClickType.RIGHT) {
                                new ObjectInfoMenu(playerContext, landPlayer, nation).open(); // right-click to open object info
                            } else {
                                LandMenu.handleSpawn((PlayerLandData) playerContext, this, event, nation.getCapitalLand());
                            }

                            return false;
                        });
    }
}
