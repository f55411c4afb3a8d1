/*
 * Lists the areas of one claimed land as form buttons, plus a create button at the top. The
 * LandAreaMenu built in the constructor holds the land and its area list. refreshAreas reloads
 * that list, getAreaCount reports how many areas it holds, and onAreaSelected adds one button for
 * the area at a given index, so the list must be loaded before indexes are used. Pressing create
 * asks the menu for an assign result, and a false result opens a failure notice showing the land's
 * area limit.
 */
package me.selsarel.lands.land.form;

import me.selsarel.lands.api.land.LandArea;
import me.selsarel.lands.core.gui.action.form.button.FormAction;
import me.selsarel.lands.core.gui.action.form.button.FormButtons;
import me.selsarel.lands.core.gui.element.description.form.FormDescription;
import me.selsarel.lands.core.gui.element.entry.form.FormEntry;
import me.selsarel.lands.core.gui.form.type.AbstractForm;
import me.selsarel.lands.core.gui.form.type.AbstractFormBuilder;
import me.selsarel.lands.core.gui.notice.form.failure.FailureNotice;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.menu.area.LandAreaMenu;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.utils.MessageHelper;

import org.bukkit.command.CommandSender;
import org.geysermc.cumulus.SimpleForm;

public class AreaListForm extends AbstractForm {

    private final LandAreaMenu<AbstractFormBuilder<SimpleForm.Builder, SimpleForm>,
            FormDescription, FormEntry, FormAction> areas;

    public AreaListForm(PlayerContext player, PlayerContext saveData, ClaimedLand land) {
        super("land_areas", player, saveData);
        // Assigned before init() so any overridden method reached through it finds the menu
        // already set.
        this.areas = new LandAreaMenu<>(this, land);

        init();
    }

    @Override
    protected void buildButtons() {
        FormButtons.addButton(this, "create", new String[]{"{areas}", "{max}"},
                () -> new String[]{String.valueOf(areas.areas.size()), MessageHelper.formatLimit(areas.land.getLimit("lands.areas"), getLanguage())}, response -> {
            if (!areas.getAssignResult(this)) {
                new FailureNotice(player, "areas", "failure_max", new String[]{"{max}"},
                        () -> new String[]{MessageHelper.formatLimit(areas.land.getLimit("lands.areas"), getLanguage())}, null).open();
            }

            return false;
        });
    }

    @Override
    protected void refreshAreas() {
        this.areas.loadAreas();
    }

    @Override
    protected int getAreaCount() {
        return this.areas.getAreaCount();
    }

    @Override
    protected void onAreaSelected(int row, int index) {
        AbstractArea area = this.areas.areas.get(index);
        // Any area that is not a LandArea counts as set up and gets the normal selectable button.
        LandArea landArea = area instanceof LandArea ? (LandArea) area : null;

        if (landArea == null || landArea.isSetup()) {
            FormButtons.addButton(this, "area", new String[]{"{area}", "{description}"},
                    () -> new String[]{area.getColorName(), area.getDescription((CommandSender) player.getPlayer())}, response -> {
                this.areas.selectArea(this, area, this.player, this.saveData);
                return false;
            });

        } else {
            // areas that are not set up yet only show the assign command
            FormButtons.addButton(this, "area-setup", new String[]{"{area}", "{cmd}"}, () -> new String[]{area.getColorName(), "lands assign " + area.getName()}, null);
        }
    }
}
