/*
 * Lists a given set of role flags of one category for a role as form entries. Loading, the count,
 * the title and each entry are handed to a RoleFlagsMenu helper. The helper receives the role, the
 * flag list, the allowEdit switch and the category when it is built, before initialize() is
 * called.
 */
package me.selsarel.lands.gui.area.role;

import java.util.List;

import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.framework.menu.action.form.bedrock.ButtonAction;
import me.selsarel.lands.framework.menu.form.bedrock.BedrockMenuForm;
import me.selsarel.lands.framework.menu.form.bedrock.SimpleMenuForm;
import me.selsarel.lands.framework.menu.layout.form.bedrock.FormDescription;
import me.selsarel.lands.framework.menu.layout.item.bedrock.ItemDescription;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.shared.land.role.RoleFlagsMenu;
import me.selsarel.lands.impl.land.role.RoleImpl;

import org.geysermc.cumulus.SimpleForm;
import org.jetbrains.annotations.NotNull;

public class RoleFlagsForm extends SimpleMenuForm {

	private final RoleFlagsMenu<BedrockMenuForm<SimpleForm.Builder, SimpleForm>, FormDescription, ItemDescription, ButtonAction> flagsHelper;
	public RoleFlagsForm(PlayerContext player, PlayerContext saveData, RoleImpl role, RoleFlagCategory category, List<RoleFlag> flags, boolean allowEdit) {
		super("flags", player, saveData);

		this.flagsHelper = new RoleFlagsMenu<>(this, role, flags, allowEdit, category);
    	initialize();
	}
	
	@Override
	protected void addButtons() {
	}

	@Override
	protected void loadEntries() {
		flagsHelper.loadFlags();
	}

	@Override
	protected int getEntryCount() {
		// The count comes from the helper's own flag list, so it has to match what loadFlags
		// loaded.
		return flagsHelper.getFlagCount();
	}

	@NotNull
	@Override
	public String getTitle() {
		return flagsHelper.getTitle();
	}

	@Override
	protected void addEntry(int index, int flagIndex) {
		// Both indexes are passed to the helper unchanged. flagIndex points into the helper's flag
		// list.
		flagsHelper.addFlagItem(index, flagIndex);
	}

}
