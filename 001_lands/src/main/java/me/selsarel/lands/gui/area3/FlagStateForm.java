package me.selsarel.lands.gui.area3;

import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.framework.menu.action.form.bedrock.ModalFormButtons;
import me.selsarel.lands.framework.menu.form.bedrock.ModalMenuForm;
import me.selsarel.lands.framework.menu.layout.form.bedrock.FormDescription;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.area2.AreaFlagsMenu;
import me.selsarel.lands.area.AbstractArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlagStateForm extends ModalMenuForm {

	private final NaturalFlag flag;
	private final AbstractArea area;
	public FlagStateForm(@NotNull PlayerContext player, PlayerContext saveData, NaturalFlag flag, AbstractArea area) {
		super("flag_state", player, saveData);

		this.flag = flag;
		this.area = area;
    	initialize();
	}

	@NotNull
	@Override
	public String getTitle() {
		return ((FormDescription) description).title.replace("{title}", ((FormDescription) description).translate("flag." + flag.getName() + ".title"));
	}

	// {unlocked} tells whether the player has the permission to toggle the flag
	@Nullable
	@Override
	protected String getContent() {
		// A null content template returns null, and no flag text is translated. {unlocked} is
		// replaced inside the translated flag text before that text fills {content}. The language
		// key is "w" followed by "yes" or "no", depending on the flag's toggle permission.
		return ((FormDescription) description).content == null ? null : ((FormDescription) description).content.replace("{content}", ((FormDescription) description).translate("flag." + flag.getName() + ".content").replace("{unlocked}", getLanguage().getString("w" + (player.getPlayer().hasPermission(flag.getTogglePermission()) ? "yes" : "no"))));
	}

	@Override
	protected void onMenuClose() {
		// Closing the form records a user interaction on the area.
		area.setUserInteractionChange();
	}

	@Override
	protected void addButtons() {
		// The label is chosen from the flag's state when the buttons are built. After a successful
		// toggle the form reopens, and a failed toggle leaves it as it is.
		ModalFormButtons.addButton(this, area.hasNaturalFlag(flag) ? "disable" : "enable", null, null, response -> {
			if (AreaFlagsMenu.toggleFlag(this, area, flag)) reopen();
			return false;
		});
	}

}
