/*
 * Shows a modal form for one natural flag of an area, with a single enable or disable button. The
 * title and content come from layout text keyed by the flag's name. Closing the form marks the
 * area with setSaveChange.
 */
package me.selsarel.lands.gui.area;

import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.menu.form.bedrock.ModalMenuForm;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.gui.menus.area.view.flags.FlagList;
import me.selsarel.lands.area.AbstractArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlagStateForm extends ModalMenuForm {

	private final NaturalFlag flag;
	private final AbstractArea area;
	public FlagStateForm(@NotNull AreaFilter player, AreaFilter saveData, NaturalFlag flag, AbstractArea area) {
		super("flag_state", player, saveData);

		this.flag = flag;
		this.area = area;
    	initialize();
	}

	@NotNull
	@Override
	public String getTitle() {
		// For a flag named x, the text under the key flag.x.title replaces {title} in the layout
		// title.
		return layout.title.replace("{title}", layout.getText("flag." + flag.getName() + ".title"));
	}

	// {unlocked} tells whether the player has the permission to toggle the flag
	@Nullable
	@Override
	protected String getContent() {
		// Returns null when the layout has no content. Otherwise {unlocked} becomes the message
		// under wyes or wno, depending on the viewer's toggle permission, and the general
		// placeholders are applied last.
		return layout.content == null ? null : applyPlaceholders(layout.content.replace("{content}", layout.getText("flag." + flag.getName() + ".content").replace("{unlocked}", getMessages().getString("w" + (viewer.getPlayer().hasPermission(flag.getTogglePermission()) ? "yes" : "no")))));
	}

	@Override
	protected void onClose() {
		area.setSaveChange();
	}

	@Override
	protected void addButtons() {
		// The label follows the area's current state, and the form reopens only when
		// FlagList.toggleFlag returns true.
		FormButtons.add(this, area.hasNaturalFlag(flag) ? "disable" : "enable", null, null, response -> {
			if (FlagList.toggleFlag(this, area, flag)) reopen();
			return false;
		});
	}

}
