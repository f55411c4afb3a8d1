/*
 * Builds the buttons of the player-management screen for one area, each opening a sub-menu about
 * that area's members, banned players or invites. A membership-requests button is added as well
 * when the area is the default one. Each button callback builds a fresh menu from `land`'s viewer
 * and saveData and opens it at click time. The invites flag given to the constructor is used only
 * by the invites menu.
 */
package me.selsarel.lands.gui.players;

import me.selsarel.lands.core.PluginCore;
import me.selsarel.lands.core.button.simple.MenuButtons;
import me.selsarel.lands.core.inventory.element.content.MenuContent;
import me.selsarel.lands.core.inventory.element.item.MenuItem;
import me.selsarel.lands.core.inventory.menu.Menu;
import me.selsarel.lands.core.inventory.menu.MenuHolder;
import me.selsarel.lands.core.inventory.page.type.MenuPageBase;
import me.selsarel.lands.gui.land.list.members.InvitesMenu;
import me.selsarel.lands.gui.land.list.members.overview.BannedMenu;
import me.selsarel.lands.gui.land.list.members.overview.MembersMenu;
import me.selsarel.lands.gui.list.MembershipRequestsMenu;
import me.selsarel.lands.gui.simple.land.members.SimpleMembersMenu;
import me.selsarel.lands.area.AbstractArea;

public class PlayerManagementItems<M extends MenuHolder<M, S, V, T>, S extends MenuContent<V, T>, V extends MenuItem, T extends MenuPageBase<V>>
        extends Menu<M, S, V, T> {

    /**
     * Area every sub-menu is built for, except the requests menu, which receives the land this
     * area belongs to.
     */
    private final AbstractArea membership;
    /**
     * Only forwarded to InvitesMenu, so it takes effect there and not in this class.
     */
    private final boolean allowInvites;

    public PlayerManagementItems(M holder, AbstractArea area, boolean invites) {
        super(holder);
        this.membership = area;
        this.allowInvites = invites;
    }

    @Override
    public void populateItems() {
        MenuButtons.addButton(land, "members", null, null, null, null, null, () -> {
            // The client check runs on each click rather than when buttons are added, so the
            // simplified members menu is chosen for the player as they are at that moment.
            if (PluginCore.getInstance().getClientHandler().isAlternativeClient(land.viewer.getPlayer())) {
                new SimpleMembersMenu(land.viewer, land.saveData, membership).open();
            } else {
                new MembersMenu(land.viewer, land.saveData, membership).open();
            }

            return false;
        });

        MenuButtons.addButton(land, "banned", null, null, null, null, null, () -> {
            new BannedMenu(land.viewer, land.saveData, membership).open();
            return false;
        });

        MenuButtons.addButton(land, "invites", null, null, null, null, null, () -> {
            new InvitesMenu(land.viewer, land.saveData, membership, allowInvites).open();

            return false;
        });

        // Only the default area gets a requests button, and its menu is built from the area's land
        // instead of the area itself.
        if (this.membership.isDefault()) {
            MenuButtons.addButton(land, "membership-requests", null, null, null, null, null, () -> {
                new MembershipRequestsMenu(land.viewer, land.saveData, this.membership.getLand()).open();
                return false;
            });
        }
    }
}
