package me.selsarel.lands.gui.area.role;

import me.selsarel.lands.framework.menu.action.form.bedrock.ButtonAction;
import me.selsarel.lands.framework.menu.action.form.bedrock.SimpleFormButtons;
import me.selsarel.lands.framework.menu.form.bedrock.BedrockMenuForm;
import me.selsarel.lands.framework.menu.form.bedrock.SimpleMenuForm;
import me.selsarel.lands.framework.menu.layout.form.bedrock.FormDescription;
import me.selsarel.lands.framework.menu.layout.item.bedrock.ItemDescription;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.role.menu.RolesMenu;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.impl.land.rank.LandRole;

import org.geysermc.cumulus.SimpleForm;
import org.jetbrains.annotations.NotNull;

public class AreaRolesForm extends SimpleMenuForm {

	private final RolesMenu<BedrockMenuForm<SimpleForm.Builder, SimpleForm>, FormDescription, ItemDescription, ButtonAction> rolesHelper;
	public AreaRolesForm(@NotNull PlayerContext player, PlayerContext saveData, AbstractArea area) {
		super("area_roles", player, saveData);

		this.rolesHelper = new RolesMenu<>(area, this);
    	initialize();
	}

	@Override
	protected void loadEntries() {
		rolesHelper.loadRoles();
	}

	@Override
	protected int getEntryCount() {
		return rolesHelper.getRoleCount();
	}

	@NotNull
	@Override
	public String getTitle() {
		return rolesHelper.getTitle();
	}

	@Override
	protected void onMenuClose() {
		// Closing the form records a user interaction on the land held by the helper.
		rolesHelper.land.setUserInteractionChange();
	}

	@Override
	protected void addButtons() {
		rolesHelper.addButtons();
	}

	@Override
	protected void addEntry(int index, int roleIndex) {

		// roleIndex points into rolesHelper.roles, and every entry there must be a LandRole, or
		// this cast throws.
		LandRole role = (LandRole) rolesHelper.roles.get(roleIndex);

		// The values are produced by a supplier, so the name, priority and id are read whenever
		// the supplier runs, not when the button is added.
		SimpleFormButtons.addButton(this, "role", new String[]{"{role}", "{prio}", "{id}"}, () -> new String[]{role.getColorName(), String.valueOf(role.getPriority()), String.valueOf(role.getRoleId())}, response -> {
			// Roles opened from this list always get a RoleForm with editing turned off.
			new RoleForm(player, saveData, role, false).open();
			return false;
		});
	}
}
