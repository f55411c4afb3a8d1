/*
 * Adds the role-editing buttons shared by role menus (members, name, apply, taxes) to any
 * extendable menu as a menu extension. Which buttons appear depends on the role's type and on
 * whether the host is a CompactMenu; purely informational buttons with no action are left out of
 * compact menus. Each edit first passes RolesMenu.tryRoleAction, then changes the role and
 * refreshes the host menu. The role and the allowEdit flag are public so the host menu can read
 * them.
 */
package me.selsarel.lands.gui.member;

import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.framework.PluginServices;
import me.selsarel.lands.framework.extension.button.SimpleButtons;
import me.selsarel.lands.framework.format.MoneyFormat;
import me.selsarel.lands.framework.inventory.button.type.Button;
import me.selsarel.lands.framework.inventory.config.item.ItemConfig;
import me.selsarel.lands.framework.inventory.config.menu.MenuConfig;
import me.selsarel.lands.framework.inventory.menu.ExtendableMenu;
import me.selsarel.lands.framework.inventory.menu.MenuExtension;
import me.selsarel.lands.framework.inventory.menu.compact.CompactMenu;
import me.selsarel.lands.framework.user.input.ChatInput;
import me.selsarel.lands.gui.land.role.edit.RoleMembersMenu;
import me.selsarel.lands.role.menu.RolesMenu;
import me.selsarel.lands.impl.objects.land.Area;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.impl.objects.role.ApplicableRole;
import me.selsarel.lands.impl.objects.role.LandRole;
import me.selsarel.lands.tasks.tax.TaxTask;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class RoleHandler<M extends ExtendableMenu<M, S, V, T>, S extends MenuConfig<V, T>, V extends ItemConfig, T extends Button<V>> extends MenuExtension<M, S, V, T> {

    public final LandRole role;
    public final boolean allowEdit;

    public RoleHandler(M menu, LandRole role, boolean allowEdit) {
        super(menu);
        this.role = role;
        this.allowEdit = allowEdit;
    }

    @Override
    @NotNull
    public String getTitle() {
        // The title is the host menu config's title, with {role} replaced by the role's coloured
        // name.
        return StringUtils.replace(this.menu.getConfig().title, "{role}", this.role.getColorName());
    }

    @Override
    public int getPriority() {
        return 0;
    }

    /**
     * Nothing is cached here to rebuild; the button handlers call menu.refresh() themselves after
     * an edit.
     */
    @Override
    public void refresh() {
    }

    @Override
    public void addButtons() {
        RoleType type = role.getType();

        // System roles get a type-specific members button with no action, named "members_" plus
        // the type, and compact menus skip it. Every other role gets a members button that opens
        // RoleMembersMenu for this role.
        if (type.isSystem()) {
            if (!(menu instanceof CompactMenu)) {
                SimpleButtons.addButton(menu, "members_" + type.toString(), null, null, null, null, null, null);
            }
        } else {
            SimpleButtons.addButton(menu, "members", null, null, null, null, null, () -> {
                new RoleMembersMenu(menu.viewer, menu.saveData, role).open();
                return false;
            });
        }

        SimpleButtons.addButton(menu, "name", null, new String[]{"{name}"}, () -> new String[]{role.getColorName()}, null, null, () -> {
            // A rename asks for chat input as a string. If validateRoleName returns null, the
            // input callback returns false and the name is left unchanged; otherwise the name is
            // set and the menu refreshed.
            if (RolesMenu.tryRoleAction(menu, (PlayerLandData) menu.viewer, false, role, true)) {
                PluginServices.get().getInputManager().requestInput(menu.viewer, ChatInput.InputType.STRING, menu, input -> {
                    String name = RolesMenu.validateRoleName(input, menu.viewer.getPlayer(), role.getHolder(), role);

                    if (name == null) {
                        return false;
                    }

                    role.setName(name);
                    menu.refresh();
                    return true;
                });
            }

            return false;
        });

        if (role instanceof ApplicableRole) {
            if (role.getType().canApply()) {
                // {apply} uses the language key "wyes" or "wno", depending on role.isApplied().
                SimpleButtons.addButton(menu, "apply", null, new String[]{"{apply}"}, () -> new String[]{menu.getLanguage().getString("w" + (role.isApplied() ? "yes" : "no"))}, null, null, () -> {
                    if (RolesMenu.tryRoleAction(menu, (PlayerLandData) menu.viewer, false, role, false)) {
                        // The type is checked again at click time. If it can no longer apply, only
                        // update() runs and the parent is not toggled.
                        if (role.getType().canApply()) {
                            ((ApplicableRole) role).toggleParent();
                            menu.refresh();
                            update();
                            return true;
                        }

                        update();
                    }
                    return false;
                });
            } else if (!(menu instanceof CompactMenu)) {
                SimpleButtons.addButton(menu, "apply_always", null, null, null, null, null, null);
            }
        }

        if (type.paysTaxes()) {
            SimpleButtons.addButton(menu, "taxes", null, new String[]{"{current}", "{taxes}", "{time}"},
                    () -> {
                        // The holder is cast to Area. {taxes} is the area's estimated tax revenue
                        // for this role, and {time} describes the next tax run for the viewer.
                        Area holder = (Area) role.getHolder();
                        return new String[]{menu.getLanguage().getString("w" + (role.isTaxExempt() ? "yes" : "no")), MoneyFormat.format(holder.getEstimatedTaxRevenue(role, false, false)), TaxTask.describeNextRun(menu.viewer)};
                    }, null, null, () -> {
                        if (RolesMenu.tryRoleAction(menu, (PlayerLandData) menu.viewer, false, role, true)) {
                            // setTaxes receives the negation of the current exempt state; for
                            // example, an exempt role gets setTaxes(false).
                            role.setTaxes(!role.isTaxExempt());
                            menu.refresh();
                            update();
                            return true;
                        }

                        return false;
                    });
        } else if (!(menu instanceof CompactMenu) && type.isLand()) {
            SimpleButtons.addButton(menu, "taxes_never", null, null, null, null, null, null);
        }
    }
}
