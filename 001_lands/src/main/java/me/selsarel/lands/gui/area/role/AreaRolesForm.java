/*
 * Lists the roles of one area as buttons, and each button opens a RoleForm for its role. Loading,
 * the item count, the title and the fixed buttons are all handed to a RolesMenu helper. The helper
 * is bound to the area through accepts(area) before initialize() is called. Closing the form marks
 * the helper's area with setSaveChange.
 */
package me.selsarel.lands.gui.area.role;

import me.selsarel.lands.framework.gui.button.impl.form.FormButton;
import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.gui.menu.form.FormMenu;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.framework.gui.model.state.form.FormLayout;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.gui.roles.RolesMenu;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.roles.TaxPayingRole;

import org.geysermc.cumulus.SimpleForm;
import org.jetbrains.annotations.NotNull;

public class AreaRolesForm extends SimpleFormMenu {

	private final RolesMenu<FormMenu<SimpleForm.Builder, SimpleForm>, FormLayout, FlagValue, FormButton> rolesHelper;
	public AreaRolesForm(@NotNull AreaFilter player, AreaFilter saveData, AbstractArea area) {
		super("area_roles", player, saveData);

		this.rolesHelper = new RolesMenu<>(this);
		this.rolesHelper.accepts(area);
    	initialize();
	}

	@Override
	protected void loadItems() {
		// The helper fills its roles list here, and addEntry later indexes into that list.
		rolesHelper.loadItems();
	}

	@Override
	protected int getItemCount() {
		// The count comes from the helper, so it has to agree with the size of the list that
		// addEntry reads.
		return rolesHelper.getItemCount();
	}

	@NotNull
	@Override
	public String getTitle() {
		return rolesHelper.getTitle();
	}

	@Override
	protected void onClose() {
		// Closing the form records a user interaction on the area held by the helper.
		rolesHelper.area.setSaveChange();
	}

	@Override
	protected void addButtons() {
		rolesHelper.addButtons();
	}

	@Override
	protected void addEntry(int index, int roleIndex) {

		// roleIndex points into rolesHelper.roles, and every entry there must be a TaxPayingRole, or
		// this cast throws.
		TaxPayingRole role = (TaxPayingRole) rolesHelper.roles.get(roleIndex);

		// The placeholder values are built lazily by the supplier from the role's coloured name,
		// priority and id. The RoleForm it opens gets false as allowEdit.
		FormButtons.add(this, "role", new String[]{"{role}", "{prio}", "{id}"}, () -> new String[]{role.getColorName(), String.valueOf(role.getPriority()), String.valueOf(role.getRoleId())}, response -> {
			new RoleForm(viewer, target, role, false).open();
			return false;
		});
	}
}
