/*
 * Concrete menu with the id "player-management" that hands its whole button layout to a
 * PlayerManagementItems built around this menu as its holder.
 */
package me.selsarel.lands.gui.players;

import me.selsarel.lands.core.inventory.element.content.impl.MenuContentImpl;
import me.selsarel.lands.core.inventory.element.item.impl.MenuItemImpl;
import me.selsarel.lands.core.inventory.menu.base.BaseMenu;
import me.selsarel.lands.core.inventory.page.type.simple.MenuPage;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.area.AbstractArea;

import org.jetbrains.annotations.NotNull;

public class PlayerManagementMenu extends BaseMenu {

    private final PlayerManagementItems<BaseMenu, MenuContentImpl, MenuItemImpl, MenuPage> items;

    public PlayerManagementMenu(@NotNull PlayerContext viewer, @NotNull PlayerContext saveData,
                                AbstractArea area, boolean invites) {
        super("player-management", viewer, saveData);
        // Assigned before init() because populateItems dereferences this field, so any population
        // that init starts needs it already set.
        this.items = new PlayerManagementItems<>(this, area, invites);
        this.init();
    }

    @Override
    protected void populateItems() {
        this.items.populateItems();
    }
}
