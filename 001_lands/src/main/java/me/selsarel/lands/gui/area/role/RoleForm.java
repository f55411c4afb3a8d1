package me.selsarel.lands.gui.area.role;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.framework.menu.action.form.bedrock.ButtonAction;
import me.selsarel.lands.framework.menu.action.form.bedrock.SimpleFormButtons;
import me.selsarel.lands.framework.menu.dialog.bedrock.confirm.ConfirmationForm;
import me.selsarel.lands.framework.menu.form.bedrock.BedrockMenuForm;
import me.selsarel.lands.framework.menu.form.bedrock.SimpleMenuForm;
import me.selsarel.lands.framework.menu.layout.form.bedrock.FormDescription;
import me.selsarel.lands.framework.menu.layout.item.bedrock.ItemDescription;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.member.RoleHandler;
import me.selsarel.lands.role.menu.RolesMenu;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.api.land.LandArea;
import me.selsarel.lands.impl.land.rank.LandRole;

import org.geysermc.cumulus.SimpleForm;
import org.jetbrains.annotations.NotNull;

public class RoleForm extends SimpleMenuForm {
    protected final RoleHandler<BedrockMenuForm<SimpleForm.Builder, SimpleForm>, FormDescription, ItemDescription, ButtonAction> roleHelper;

    public RoleForm(@NotNull PlayerContext player, PlayerContext saveData, LandRole role, boolean allowEdit) {
        super("role", player);

        this.roleHelper = new RoleHandler<>(this, role, allowEdit);
        initialize();
    }

    @NotNull
    @Override
    public String getTitle() {
        return roleHelper.getTitle();
    }

    @Override
    protected void addButtons() {
        roleHelper.addButtons();

        // Delete is shown only for roles that can be deleted, and RolesMenu.requireRole runs only
        // after the confirmation.
        if (roleHelper.role.canBeDeleted()) {
            SimpleFormButtons.addButton(this, "delete", null, null, response -> {
                new ConfirmationForm(player, 2, 1, () -> RolesMenu.requireRole(this, roleHelper.role)).open();
                return false;
            });
        }

        // admin lands list every flag of the category, other holders only their own set
        SimpleFormButtons.addButton(this, "flags_action", null, null, response -> {
            // The role's holder must be an AbstractArea, or this cast throws ClassCastException.
            // Admin lands get every ACTION role flag from the registry.
            if (((AbstractArea) roleHelper.role.getHolder()).getLand().getLandType() == LandType.ADMIN) {
                new RoleFlagsForm(player, saveData, roleHelper.role, RoleFlagCategory.ACTION, Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.ACTION), roleHelper.allowEdit).open();
            } else {
                // Holders that are LandArea instances get the land-area action flags. Any other
                // area holder gets the area action flags.
                new RoleFlagsForm(player, saveData, roleHelper.role, RoleFlagCategory.ACTION, roleHelper.role.getHolder() instanceof LandArea ? Lands.getPlugin().getFlagRegistry().landAreaActionFlags : Lands.getPlugin().getFlagRegistry().areaActionFlags, roleHelper.allowEdit).open();
            }
            return false;
        });

        // This mirrors the action button using the MANAGEMENT lists. Both branches must stay
        // parallel so admin and non-admin holders get the matching sets.
        SimpleFormButtons.addButton(this, "flags_management", null, null, response -> {
            if (((AbstractArea) roleHelper.role.getHolder()).getLand().getLandType() == LandType.ADMIN) {
                new RoleFlagsForm(player, saveData, roleHelper.role, RoleFlagCategory.MANAGEMENT, Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.MANAGEMENT), roleHelper.allowEdit).open();
            } else {
                new RoleFlagsForm(player, saveData, roleHelper.role, RoleFlagCategory.MANAGEMENT, roleHelper.role.getHolder() instanceof LandArea ? Lands.getPlugin().getFlagRegistry().landAreaManagementFlags : Lands.getPlugin().getFlagRegistry().areaManagementFlags, roleHelper.allowEdit).open();
            }
            return false;
        });

    }
}
