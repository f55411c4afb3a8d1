package me.selsarel.lands.gui.area.role;

import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.framework.menu.action.form.bedrock.ModalFormButtons;
import me.selsarel.lands.framework.menu.form.bedrock.ModalMenuForm;
import me.selsarel.lands.framework.menu.layout.form.bedrock.FormDescription;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.shared.land.role.RoleFlagsMenu;
import me.selsarel.lands.impl.land.role.RoleImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RoleFlagStateForm extends ModalMenuForm {

	private final RoleImpl role;
	private final RoleFlag flag;
	private final boolean inherited;
	public RoleFlagStateForm(@NotNull PlayerContext player, PlayerContext saveData, RoleImpl role, RoleFlag flag, boolean inherited) {
		super("flag_state", player, saveData);

		this.role = role;
		this.flag = flag;
		this.inherited = inherited;
    	initialize();
	}

	@NotNull
	@Override
	public String getTitle() {
		return ((FormDescription) description).title.replace("{title}", ((FormDescription) description).translate("flag." + flag.getName() + ".title"));
	}

	@Nullable
	@Override
	protected String getContent() {
		// Unlike the area flag form, whether the flag is unlocked depends on the role, on whether
		// the flag is inherited, and on the player. RoleFlagsMenu decides this, not a single
		// permission check.
		return ((FormDescription) description).content == null ? null : ((FormDescription) description).content.replace("{content}", ((FormDescription) description).translate("flag." + flag.getName() + ".content").replace("{unlocked}", RoleFlagsMenu.getUnlockedState(role, inherited, getLanguage(), player.getPlayer(), flag)));
	}

	@Override
	protected void onMenuClose() {
		// The interaction change is recorded on the role's holder, not on the role itself.
		role.getHolder().setUserInteractionChange();
	}

	@Override
	protected void addButtons() {
		ModalFormButtons.addButton(this, role.hasFlag(flag) ? "disable" : "enable", null, null, response -> {
			// After a successful toggle the form is refreshed before it reopens, so the enable or
			// disable label is rebuilt. A failed toggle changes nothing here.
			if (RoleFlagsMenu.toggleFlag(this, role, flag, inherited, flag.getCategory())) {
				refresh();
				reopen();
			}
			return false;
		});
	}

}
