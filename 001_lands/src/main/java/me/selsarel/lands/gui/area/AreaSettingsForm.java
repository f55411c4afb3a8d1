/*
 * Shows the settings form for one area. Every button comes from AreaMenu.addItems, which receives
 * this form, its language, both contexts cast to PlayerLandData, and the area.
 */
package me.selsarel.lands.gui.area;

import me.selsarel.lands.framework.menu.form.bedrock.SimpleMenuForm;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.area.AreaMenu;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.jetbrains.annotations.NotNull;

public class AreaSettingsForm extends SimpleMenuForm {

	private final AbstractArea area;
	public AreaSettingsForm(@NotNull PlayerContext player, PlayerContext saveData, AbstractArea area) {
		super("area_settings", player, saveData);

    	this.area = area;
    	initialize();
	}

	@Override
	protected void addButtons() {
		// Passing a context that is not a PlayerLandData makes these casts throw.
		AreaMenu.addItems(this, getLanguage(), (PlayerLandData) player, (PlayerLandData) saveData, area);
	}

}
