/*
 * Builds the menu form for one area, filling the {land} and {area} placeholders from the area and
 * its land. Its buttons open further forms: player management, settings, an optional delete flow,
 * and spawn. The area is stored before initialize() is called. Each button handler returns false
 * after it opens its next form.
 */
package me.selsarel.lands.gui.area;

import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.menu.UnhandledItemResponseException;
import me.selsarel.lands.framework.menu.action.form.bedrock.SimpleFormButtons;
import me.selsarel.lands.framework.menu.dialog.bedrock.confirm.ConfirmationForm;
import me.selsarel.lands.framework.menu.dialog.bedrock.message.MessageForm;
import me.selsarel.lands.framework.menu.form.bedrock.SimpleMenuForm;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.area.AreaMenu;
import me.selsarel.lands.gui.menu.area.LandAreaMenu;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AreaForm extends SimpleMenuForm {

	private final AbstractArea area;
	public AreaForm(@NotNull PlayerContext player, PlayerContext saveData, AbstractArea area) {
		super("area", player, saveData);

		this.area = area;
    	initialize();
	}

	@Nullable
	@Override
	public String[] getPlaceholders() {
		return new String[]{"{land}", "{area}"};
	}

	@Override
	public String[] getPlaceholderValues() {
		// The values are positional and must follow the order of getPlaceholders, so {land} gets
		// the land's coloured name and {area} gets the area's coloured name.
		return new String[]{area.land.getColorName(), area.getColorName()};
	}

	@Override
	protected void addButtons() {
		// Both contexts are cast to PlayerLandData, so a context of another type throws
		// ClassCastException here.
		AreaMenu.addPlayerManagementItem(this, getLanguage(), (PlayerLandData) player, (PlayerLandData) saveData, area);
		SimpleFormButtons.addButton(this, "settings", null, null, response -> {
			new AreaSettingsForm(player, saveData, area).open();
			return false;
		});

		// Delete is offered only for a non-default area, and only when the viewer holds the
		// AREA_ASSIGN role flag on the area's land.
		if (!area.isDefault() && area.getLand().hasRoleFlag((PlayerLandData) player, Flags.AREA_ASSIGN, false)) {
			SimpleFormButtons.addButton(this, "delete", null, null, response -> {
				LandAreaMenu.CreateResult result = LandAreaMenu.getAssignResult(area);

				// FAILURE_DEFAULT does nothing. FAILURE_RENTED shows a message keyed by the
				// result's name. SUCCESS asks for confirmation first, and any other result throws.
				switch (result) {
					case FAILURE_DEFAULT:
						break;
					case FAILURE_RENTED:
						new MessageForm(player, "delete", result.toString(), null, null, null).open();
						break;
					case SUCCESS:
						// The area is deleted only from the confirmation callback, with the viewer
						// cast to PlayerLandData as the actor.
						new ConfirmationForm(player, 2, 1, () -> area.delete((PlayerLandData) player)).open();
						break;
					default:
						throw new UnhandledItemResponseException();
				}
				return false;
			});
		}

		SimpleFormButtons.addButton(this, "spawn", null, null, response -> {
			new AreaSpawnForm(player, area).open();
			return false;
		});
	}
}
