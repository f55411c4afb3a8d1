/*
 * Shows a modal form for one role flag on one role, with a single enable or disable button. It
 * reuses the flag_state layout and builds the title from layout text keyed by the flag's name.
 * RoleFlagPage produces the {unlocked} text and also applies the toggle, and the inherited value
 * is passed to both. Closing the form marks the role's stats with setSaveChange.
 */
package me.selsarel.lands.gui.area.role;

import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.menu.form.bedrock.ModalMenuForm;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.gui.roles.RoleFlagPage;
import me.selsarel.lands.role.impl.AbstractRole;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RoleFlagStateForm extends ModalMenuForm {

	private final AbstractRole role;
	private final RoleFlag flag;
	private final boolean inherited;
	public RoleFlagStateForm(@NotNull AreaFilter player, AreaFilter saveData, AbstractRole role, RoleFlag flag, boolean inherited) {
		super("flag_state", player, saveData);

		this.role = role;
		this.flag = flag;
		this.inherited = inherited;
    	initialize();
	}

	@NotNull
	@Override
	public String getTitle() {
		return layout.title.replace("{title}", layout.getText("flag." + flag.getName() + ".title"));
	}

	@Nullable
	@Override
	protected String getContent() {
		// Unlike the area flag form, whether the flag is unlocked depends on the role, on whether
		// the flag is inherited, and on the player. RoleFlagPage decides this, not a single
		// permission check.
		return layout.content == null ? null : applyPlaceholders(layout.content.replace("{content}", layout.getText("flag." + flag.getName() + ".content").replace("{unlocked}", RoleFlagPage.getToggleStatusText(role, inherited, getMessages(), viewer.getPlayer(), flag))));
	}

	@Override
	protected void onClose() {
		// The save change is recorded on the role's stats object, not on the role itself.
		role.getStats().setSaveChange();
	}

	@Override
	protected void addButtons() {
		// The label follows role.hasFlag. After a successful toggle the form calls refresh() and
		// then reopen(). When the toggle fails, nothing happens.
		FormButtons.add(this, role.hasFlag(flag) ? "disable" : "enable", null, null, response -> {
			if (RoleFlagPage.applyFlagToggle(this, role, flag, inherited, flag.getCategory())) {
				refresh();
				reopen();
			}
			return false;
		});
	}

}
