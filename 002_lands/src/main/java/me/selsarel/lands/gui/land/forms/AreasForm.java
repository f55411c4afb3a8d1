/*
 * Bedrock simple form listing the areas of one land, with a create button first and one button per
 * area after it. The land, the area list and the limits live in an AreaMenu controller built
 * around this form. Every land, validity and item call is passed through to that controller.
 * addEntry reads the controller's areas list by position, so loadItems must fill that list before
 * any entries are added.
 */
package me.selsarel.lands.gui.land.forms;

import me.selsarel.lands.api.land.LandArea;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.button.impl.form.FormButton;
import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.gui.menu.form.FormMenu;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.framework.gui.dialog.bedrock.message.MessageForm;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.model.state.form.FormLayout;
import me.selsarel.lands.bedrock.sync.land.LandClaimant;
import me.selsarel.lands.gui.menu.claims.AreaMenu;
import me.selsarel.lands.util.MessageUtils;

import org.bukkit.command.CommandSender;
import org.geysermc.cumulus.SimpleForm;
import org.jetbrains.annotations.NotNull;

public class AreasForm extends SimpleFormMenu implements LandClaimant {

    /**
     * Created at field initialisation, so it already exists when the constructor's accepts call
     * hands it the land.
     */
    private final AreaMenu<FormMenu<SimpleForm.Builder, SimpleForm>, FormLayout, FlagValue, FormButton> controller = new AreaMenu<>(this);

    public AreasForm(AreaFilter areaFilter, AreaFilter areaFilter2, ClaimedLand land) {
        super("land_areas", areaFilter, areaFilter2);

        // The result is ignored. isValid() later reports whether the controller actually holds a
        // land.
        this.accepts(land);
        this.init();
    }

    @Override
    public boolean isValid() {
        return controller.isValid();
    }

    @Override
    public boolean accepts(@NotNull ClaimedLand land) {
        return controller.accepts(land);
    }

    @NotNull
    public ClaimedLand getLand() {
        return controller.getLand();
    }

    @Override
    protected void addButtons() {
        // The create button shows the current area count against the land's AREAS limit, formatted
        // by MessageUtils.formatLimit. Both values come from a supplier, so they are read when
        // FormButtons calls it rather than here.
        FormButtons.add(this, "create", new String[]{"{areas}", "{max}"}, () -> new String[]{
                String.valueOf(controller.areas.size()),
                MessageUtils.formatLimit(controller.land.getLimit(ClaimedLand.LandLimitType.AREAS), getMessages())
        }, (response) -> {
            // When the controller declines to open the create menu, a message form reports the
            // limit, using the same formatted AREAS limit as the button text.
            if (!controller.openCreateMenu(this)) {
                new MessageForm(viewer, "areas", "failure_max", new String[]{"{max}"}, () -> new String[]{MessageUtils.formatLimit(controller.land.getLimit(ClaimedLand.LandLimitType.AREAS), getMessages())}, null).open();
            }

            return false;
        });
    }

    @Override
    protected void loadItems() {
        controller.loadItems();
    }

    @Override
    protected int getItemCount() {
        return controller.getItemCount();
    }

    @Override
    protected void addEntry(int index, int buttonIndex) {
        // buttonIndex indexes controller.areas directly; index is not used in this method.
        AbstractArea area = controller.areas.get(buttonIndex);

        // A LandArea that is not set up gets a button with no click handler, whose {cmd} text is
        // the assign command for that area; for example, an area named farm gives lands assign
        // farm. Every other area gets a clickable button.
        if (area instanceof LandArea && !((LandArea) area).isSetup()) {
            FormButtons.add(this, "area-setup", new String[]{"{area}", "{cmd}"}, () -> new String[]{area.getColorName(), "lands assign " + area.getName()}, null);
        } else {
            FormButtons.add(this, "area", new String[]{"{area}", "{description}"}, () -> {
                // The description is looked up for the viewer's player, cast to CommandSender.
                return new String[]{area.getColorName(), area.getDescription((CommandSender) viewer.getPlayer())};
            }, (response) -> {
                // Clicks hand the area, viewer and target to the controller, which decides the
                // action.
                controller.runAreaAction(this, area, viewer, target);
                return false;
            });
        }
    }

    @Override
    @NotNull
    public ClaimedLand getOwner() {
        return getLand();
    }
}
