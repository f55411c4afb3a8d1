/*
 * Shows an area's roles as a paged list and lets a player add, delete, reorder and edit them.
 * Loading, counting, the title and role creation are handed to a RolesMenu helper that is built
 * over the same area, with this menu as its context. loadItems fills rolesMenu.roles, getItemCount
 * returns that list's size, and addEntry reads from it by position, so the three only agree while
 * the list is the one that was loaded. A role can be deleted by typing its name into chat or by
 * pressing drop on its entry, and shift clicks move a role's priority.
 */
package me.selsarel.lands.role.menu;

import me.selsarel.lands.core.LandsCore;
import me.selsarel.lands.core.user.MenuUser;
import me.selsarel.lands.teleport.ChatInputRequest;
import me.selsarel.lands.core.inventory.item.action.types.ActionButton;
import me.selsarel.lands.core.inventory.item.action.types.ItemPanel;
import me.selsarel.lands.core.inventory.item.action.types.MenuItems;
import me.selsarel.lands.core.inventory.menu.paged.ListMenu;
import me.selsarel.lands.core.inventory.settings.template.impl.MenuTemplate;
import me.selsarel.lands.core.inventory.settings.value.impl.InputValueImpl;
import me.selsarel.lands.core.text.ColorUtil;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.data.land.player.impl.LandPlayerImpl;
import me.selsarel.lands.data.land.role.BaseRole;
import me.selsarel.lands.data.land.roles.AreaRole;

import org.bukkit.ChatColor;
import org.bukkit.event.inventory.ClickType;
import org.jetbrains.annotations.NotNull;

public class AreaRolesMenu extends ListMenu {

    private final RolesMenu<ListMenu, MenuTemplate, InputValueImpl, ItemPanel> rolesMenu;

    public AreaRolesMenu(MenuUser previous, MenuUser admin, AbstractArea land) {
        super("area_roles", previous, admin);

        // The helper must be assigned before initialize(), because every override below goes
        // through rolesMenu.
        this.rolesMenu = new RolesMenu<>(land, this);
        initialize();
    }

    @Override
    @NotNull
    public String getTitle() {
        return rolesMenu.getTitle();
    }

    @Override
    protected void loadItems() {
        rolesMenu.loadRoles();
    }

    @Override
    protected int getItemCount() {
        return rolesMenu.getRoleCount();
    }

    @Override
    protected void addExtraButtons() {
        //Create new role
        rolesMenu.createRole();

        //Delete role
        if (rolesMenu.land.hasFlag((LandPlayerImpl) landPlayer, Flags.SETTING_EDIT_ROLE, false)) {
            ActionButton.addButton(this, "delete", null, null,
                    null, null,
                    null, event -> {
                        // The chat callback returns false when the name is rejected and true once
                        // a deletable role was found, even if unregistering it then fails.
                        LandsCore.getInstance().getInputHandler().requestInput(landPlayer, ChatInputRequest.InputType.STRING, this, request -> {
                            // The input is colorized and then stripped, so the role lookup uses
                            // the plain name without colour codes.
                            String role = ChatColor.stripColor(ColorUtil.colorize(request.getValue()));
                            BaseRole verified = rolesMenu.land.findRole(role);

                            if (verified == null) {
                                landPlayer.sendMessage("role.not-exist", new String[]{"{role}", "{land}", "{area}"},
                                        new String[]{role, rolesMenu.land.getLand().getColorName(), rolesMenu.land.getColorName()});
                                return false;
                            } else if (!verified.canBeDeleted()) {
                                // The message key suffix depends on why the role can't be deleted:
                                // an entry role sends "role.delete.entry", a visitor role
                                // "role.delete.visitor", and any other protected role
                                // "role.delete.role".
                                String type;

                                if (verified.isEntry()) {
                                    type = "entry";
                                } else if (verified.isVisitor()) {
                                    type = "visitor";
                                } else {
                                    type = "role";
                                }

                                landPlayer.sendMessage("role.delete." + type, new String[]{"{role}"}, new String[]{verified.getColorName()});
                                return false;
                            }

                            // The role leaves the local list, and the page refreshes, only when
                            // unregister reports success.
                            if (verified.unregister(false)) {
                                rolesMenu.roles.remove(verified);
                                update();
                            }

                            return true;
                        });

                        return false;
                    }
            );
        }
    }

    @Override
    protected void addEntry(int slot, int position) {
        // The cast assumes every role loaded for an area is an AreaRole.
        AreaRole role = (AreaRole) rolesMenu.roles.get(position);

        MenuItems.addItem(this, "object", slot, role.getIcon(), new String[]{"{role}", "{prio}", "{id}"}, () -> new String[]{role.getColorName(), String.valueOf(role.getPriority()), String.valueOf(role.getRoleId())},
                null, null, e -> {
                    ClickType clickType = e.getClick();

                    // Shift-left pairs the role with its previous role and shift-right with its
                    // next role. mergeRoles then changes the priority, and it returns false when
                    // that neighbour is null.
                    if (clickType == ClickType.SHIFT_LEFT) {
                        return rolesMenu.mergeRoles(role, role.getPreviousRole(true));
                    } else if (clickType == ClickType.SHIFT_RIGHT) {
                        return rolesMenu.mergeRoles(role, role.getNextRole(false));
                    } else if (clickType == ClickType.DROP) {
                        // requireRole already unregisters the role and calls update; the local
                        // list entry is removed here so the next draw no longer shows it.
                        if (RolesMenu.requireRole(this, role)) {
                            rolesMenu.roles.remove(role);
                            update();
                        }
                    } else {
                        // Any other click type opens the role editor.
                        rolesMenu.openRoleEditor(role);
                    }

                    return false;
                });
    }

    @Override
    protected void onInteractionChange() {
        // Interaction changes are reported to the area itself.
        rolesMenu.land.setUserInteractionChange();
    }
}
