/*
 * Offers teleport and set-spawn buttons for one area and hands both actions to AreaMenu. Closing
 * the menu marks the area with setUserInteractionChange. Unlike the other area forms, it is built
 * from the viewer alone, with no separate save-data context.
 */
package me.selsarel.lands.gui.area;

import me.selsarel.lands.framework.menu.action.form.bedrock.SimpleFormButtons;
import me.selsarel.lands.framework.menu.form.bedrock.SimpleMenuForm;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.area.AreaMenu;
import me.selsarel.lands.area.AbstractArea;

import org.jetbrains.annotations.NotNull;

public class AreaSpawnForm extends SimpleMenuForm {

	private final AbstractArea area;
	public AreaSpawnForm(@NotNull PlayerContext player, AbstractArea area) {
		super("area_spawn", player);

    	this.area = area;
    	initialize();
	}

	@Override
	protected void onMenuClose() {
		area.setUserInteractionChange();
	}

	@Override
	protected void addButtons() {
		// The teleport handler returns whatever AreaMenu.teleportToSpawn returns.
		SimpleFormButtons.addButton(this, "teleport", null, null, response -> AreaMenu.teleportToSpawn(this, area));
		SimpleFormButtons.addButton(this, "set", null, null, response -> {
			// A successful set refreshes the form and returns true. A failed set returns false and
			// does not refresh.
			if (AreaMenu.setSpawn(this, area)) {
				refresh();
				return true;
			} else return false;
		});
	}

}
