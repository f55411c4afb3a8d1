/*
 * Shows one tax-paying role, with buttons to delete it and to browse its action and management
 * flags. A RoleMenuContent helper holds the role and the edit switch and supplies the title and
 * the shared buttons. Each flag button opens a RoleFlagsForm whose list depends on the land type.
 * Admin lands get every registered flag of the category. Other lands get a list from RoleFlagPage,
 * chosen by whether the role's stats are a DefaultArea. The helper's editable switch is passed on
 * to the flags form.
 */
package me.selsarel.lands.gui.area.role;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.framework.gui.button.impl.form.FormButton;
import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.gui.dialog.bedrock.confirm.ConfirmForm;
import me.selsarel.lands.framework.gui.menu.form.FormMenu;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.framework.gui.model.state.form.FormLayout;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.role.menu.RoleMenuContent;
import me.selsarel.lands.gui.roles.RoleFlagPage;
import me.selsarel.lands.gui.roles.RolesMenu;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.DefaultArea;
import me.selsarel.lands.form.flags.RoleFlagsForm;
import me.selsarel.lands.roles.TaxPayingRole;

import org.geysermc.cumulus.SimpleForm;
import org.jetbrains.annotations.NotNull;

public class RoleForm extends SimpleFormMenu {
    protected final RoleMenuContent<FormMenu<SimpleForm.Builder, SimpleForm>, FormLayout, FlagValue, FormButton> roleHelper;

    public RoleForm(@NotNull AreaFilter player, AreaFilter saveData, TaxPayingRole role, boolean allowEdit) {
        super("role", player, saveData);

        // allowEdit is stored in the helper, and the flag buttons read it back later as
        // roleHelper.editable.
        this.roleHelper = new RoleMenuContent<>(this, role, allowEdit);
        initialize();
    }

    @NotNull
    @Override
    public String getTitle() {
        return roleHelper.getTitle();
    }

    @Override
    protected void addButtons() {
        // The helper's buttons are added before delete and the flag buttons.
        roleHelper.addButtons();

        // Delete is shown only for roles that can be deleted, and RolesMenu.deleteRole runs only
        // after the confirmation.
        if (roleHelper.role.isDeleteable()) {
            FormButtons.add(this, "delete", null, null, response -> {
                new ConfirmForm(viewer, 2, 1, () -> RolesMenu.deleteRole(this, roleHelper.role)).open();
                return false;
            });
        }

        // admin lands list every flag of the category, other holders only their own set
        FormButtons.add(this, "flags_action", null, null, response -> {
            // The cast assumes the role's stats are an AbstractArea, and a stats object of another
            // type throws. getParent() supplies the land whose type is compared.
            if (((AbstractArea) roleHelper.role.getStats()).getParent().getLandType() == LandType.ADMIN) {
                new RoleFlagsForm(viewer, target, roleHelper.role, RoleFlagCategory.ACTION, Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.ACTION), roleHelper.editable).open();
            } else {
                // Default areas get the default-area action flags. Any other
                // area holder gets the area action flags.
                new RoleFlagsForm(viewer, target, roleHelper.role, RoleFlagCategory.ACTION, RoleFlagPage.getFlags(RoleFlagCategory.ACTION, roleHelper.role.getStats() instanceof DefaultArea), roleHelper.editable).open();
            }
            return false;
        });

        FormButtons.add(this, "flags_management", null, null, response -> {
            // The management button makes the same choice between admin lands and other lands for
            // the management category.
            if (((AbstractArea) roleHelper.role.getStats()).getParent().getLandType() == LandType.ADMIN) {
                new RoleFlagsForm(viewer, target, roleHelper.role, RoleFlagCategory.MANAGEMENT, Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.MANAGEMENT), roleHelper.editable).open();
            } else {
                new RoleFlagsForm(viewer, target, roleHelper.role, RoleFlagCategory.MANAGEMENT, RoleFlagPage.getFlags(RoleFlagCategory.MANAGEMENT, roleHelper.role.getStats() instanceof DefaultArea), roleHelper.editable).open();
            }
            return false;
        });

    }
}
