/*
 * Static helpers for menus that show a member holder: one sends a no-access message filled from a
 * holder and a role flag, and one adds a relations button before the holder's own items.
 */
package me.selsarel.lands.menu;

import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.framework.gui.item.action.helper.MenuItems;
import me.selsarel.lands.framework.gui.item.action.helper.MenuMessages;
import me.selsarel.lands.framework.gui.menu.types.Menu;
import me.selsarel.lands.framework.player.PluginPlayer;
import me.selsarel.lands.gui.admin.relations.ObjectRelationsMenu;
import me.selsarel.lands.holder.AbstractMemberHolder;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.jetbrains.annotations.NotNull;

public class MenuActions {

    public static void sendNoAccess(Menu context, InventoryClickEvent event, AbstractMemberHolder holder, RoleFlag flag) {
        // The three values are produced by a supplier in the same order as the keys: the holder's
        // name as seen by the viewing land player, the flag name and its bypass permission.
        MenuMessages.sendMessage(context, "failure_noaccess", event, new String[]{"{object}", "{flag}", "{bypass}"}, () -> new String[]{
                holder.getWarName((LandPlayer) context.viewer),
                flag.getName(),
                flag.getBypassPermission()
        }, null, null);
    }

    public static void openRelations(Menu context, @NotNull PluginPlayer player, AbstractMemberHolder holder) {
        MenuItems.addItem(context, "relations", event -> {
            // The same player is passed as both viewer and target of the relations menu; the click
            // returns false.
            new ObjectRelationsMenu(player, player, holder).open();
            return false;
        });

        holder.addMenuItems(context);
    }
}
