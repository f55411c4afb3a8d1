/*
 * Shows an area's roles as a paged menu, one item per role, and lets the viewer reorder, delete,
 * open or add roles. AreaRolesMenu builds a RolesMenu page around itself and forwards the title,
 * area, loading, item count, validity and standard buttons to it. The area and the sorted roles
 * list therefore live in that page and are read and changed from both classes. The constructor
 * stores the area through accepts before initialize runs. On top of the page's buttons it adds a
 * delete prompt that takes a role name. Each role item maps shift-clicks to priority swaps with
 * the neighbouring role, a drop to deletion, and any other click to the role's own menu.
 */
package me.selsarel.lands.gui.roles;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.gui.item.setting.impl.FlagSettingImpl;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.player.input.text.TextInput;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.role.impl.AbstractRole;
import me.selsarel.lands.roles.TaxPayingRole;

import org.bukkit.event.inventory.ClickType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AreaRolesMenu extends FlagMenu implements AreaHolder {
    /**
     * Field initializers run after the superclass constructor returns and before the constructor
     * body, so roles already exists when the constructor calls accepts.
     */
    final RolesMenu<FlagMenu, AreaInfo, FlagValue, FlagSettingImpl> roles = new RolesMenu<>(this);

    public AreaRolesMenu(AreaFilter menu, AreaFilter player, AbstractArea area) {
        super("area_roles", menu, player);
        // The page's getTitle, loadItems and isValid all read its area, so the area is stored here
        // before initialize.
        accepts(area);
        initialize();
    }

    @NotNull
    @Override
    public String getTitle() {
        return roles.getTitle();
    }

    @Override
    public boolean accepts(@NotNull AbstractArea area) {
        // The area is only stored in the page, never checked, so this always returns true.
        roles.accepts(area);
        return true;
    }

    @NotNull
    public AbstractArea getArea() {
        return roles.getArea();
    }

    @Override
    protected void loadItems() {
        roles.loadItems();
    }

    @Override
    protected int getItemCount() {
        return roles.getItemCount();
    }

    @Override
    public boolean isValid() {
        return roles.isValid();
    }

    @Override
    protected void addButtons() {
        roles.addButtons();

        // The delete prompt is offered only when the viewer holds SETTING_EDIT_ROLE on this area.
        if (roles.area.hasRoleFlag2((LandPlayerBase) viewer, Flags.SETTING_EDIT_ROLE, false)) {
            GuiItemHelper.addItem(this, "delete", null, null, null, null, null, event -> {
                viewer.openInput(new TextInput(viewer) {

                    @NotNull
                    @Override
                    public String format(@NotNull String input, boolean complete) {
                        return input;
                    }

                    @Override
                    protected CompletableFuture<Boolean> onInput(@NotNull String roleName, boolean complete) {
                        // format returns the text unchanged, so the typed name reaches this lookup
                        // without any validation; an unknown name gets the role.not-exist message
                        // with the land and area names.
                        AbstractRole role = roles.area.getRoleByName(roleName);

                        if (role == null) {
                            player.sendMessage("role.not-exist", new String[]{"{role}", "{land}", "{area}"}, new String[]{roleName, roles.area.getParent().getColorName(), roles.area.getColorName()});
                            return CompletableFuture.completedFuture(false);
                        }

                        // runRoleAction sends its own failure message, so a refused permission
                        // check just ends the prompt here.
                        if (!RolesMenu.runRoleAction(AreaRolesMenu.this, (LandPlayerBase) AreaRolesMenu.this.viewer, false, role, false)) {
                            return CompletableFuture.completedFuture(false);
                        }

                        // The message key follows the role kind, with entry checked before
                        // visitor: an entry role gives role.delete.entry, a visitor role
                        // role.delete.visitor, and any other role role.delete.role.
                        if (!role.isDeleteable()) {
                            String type;

                            if (role.isEntryRole()) {
                                type = "entry";
                            } else if (role.isVisitorRole()) {
                                type = "visitor";
                            } else {
                                type = "role";
                            }

                            player.sendMessage("role.delete." + type, new String[]{"{role}"}, new String[]{role.getColorName()});
                            return CompletableFuture.completedFuture(false);
                        }

                        // Deletion runs asynchronously. The role leaves the shared list, the
                        // holder is marked changed and the menu refreshes only when the future
                        // completes without an error. A failure is only logged.
                        role.delete().handle((result, error) -> {
                            if (error == null) {
                                //success
                                roles.roles.remove(role);

                                AreaRolesMenu.this.markChanged(role.getStats());
                                AreaRolesMenu.this.refresh();
                            } else {
                                LandsLogger.logError("Failed to delete role", error);
                            }

                            return null;
                        });

                        // Returns true as soon as the deletion starts, before its outcome is
                        // known.
                        return CompletableFuture.completedFuture(true);
                    }

                    @NotNull
                    @Override
                    public Object parseInput(@NotNull String s, boolean b) {
                        return format(s, b);
                    }
                });
                return false;
            });
        }
    }

    @Override
    protected void addEntry(int slot, int index) {
        // index points into the priority-sorted list built by loadItems. The cast requires every
        // entry in that list to be a TaxPayingRole.
        TaxPayingRole role = (TaxPayingRole) roles.roles.get(index);
        String objectKey = "object";
        RoleType type = role.getType();

        // The item key follows the role type. NORMAL gives object_normal. Any other type gives
        // object_system, or object_system_priority when that type's priority can be changed.
        if (type == RoleType.NORMAL) {
            objectKey = objectKey + "_normal";
        } else {
            objectKey = objectKey + "_system";

            if (type.canPriorityBeChanged()) {
                objectKey = objectKey + "_priority";  //prio can be edited
            }
        }

        GuiItemHelper.addItem(this, objectKey, slot, role.getIcon(), new String[]{"{role}", "{prio}", "{id}"}, () -> new String[]{role.getColorName(), String.valueOf(role.getPriority()), role.getUlidKey().toString()}, null, null, event -> {
            ClickType click = event.getClick();

            // SHIFT_LEFT swaps with the next lower role and SHIFT_RIGHT with the next higher. When
            // there is no neighbour, null is passed and changePriority returns false.
            if (click == ClickType.SHIFT_LEFT) {
                return roles.changePriority(role, neighbour(role, false));
            } else if (click == ClickType.SHIFT_RIGHT) {
                return roles.changePriority(role, neighbour(role, true));
            } else if (click == ClickType.DROP) {
                // Removal from the list and the refresh wait for the future and happen only when
                // it yields true.
                RolesMenu.deleteRole(this, role).thenAccept(b -> {
                    if (b) {
                        roles.roles.remove(role);
                        refresh();
                    }
                });
            } else {
                roles.openRole(role);
            }
            return false;
        });
    }

    @NotNull
    @Override
    public AbstractArea getOwner() {
        return getArea();
    }

    /**
     * The role next in priority (higher or lower) in the same holder, null when there is none.
     */
    @Nullable
    private static AbstractRole neighbour(@NotNull AbstractRole role, boolean higher) {
        // An IllegalArgumentException from findNextRole becomes null, which changePriority treats
        // as having nothing to swap with.
        try {
            return role.getStats().findNextRole(role, higher, false, false);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
