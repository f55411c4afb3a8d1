package me.selsarel.lands.gui.land.forms;

import me.selsarel.lands.api.land.LandArea;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.button.impl.form.FormButton;
import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.gui.menu.form.FormMenu;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.framework.gui.message.impl.form.MessageForm;
import me.selsarel.lands.framework.gui.model.item.form.FormItem;
import me.selsarel.lands.framework.gui.model.state.form.FormLayout;
import me.selsarel.lands.bedrock.sync.land.LandClaimant;
import me.selsarel.lands.gui.menu.claims.AreaMenu;
import me.selsarel.lands.util.MessageUtils;

import org.bukkit.command.CommandSender;
import org.geysermc.cumulus.SimpleForm;
import org.jetbrains.annotations.NotNull;

public class AreasForm extends SimpleFormMenu implements LandClaimant {

    /**
     * Field initializers run before the constructor body, so the controller exists when
     * accepts(land) is called.
     */
    private final AreaMenu<FormMenu<SimpleForm.Builder, SimpleForm>, FormLayout, FormItem, FormButton> controller = new AreaMenu<>(this);

    public AreasForm(AreaFilter areaFilter, AreaFilter areaFilter2, ClaimedLand land) {
        super("land_areas", areaFilter, areaFilter2);

        // The result is ignored. canOpen() later reports whether the controller actually holds a
        // land.
        this.accepts(land);
        this.init();
    }

    @Override
    public boolean canOpen() {
        return controller.hasLand();
    }

    @Override
    public boolean accepts(@NotNull ClaimedLand land) {
        return controller.checkEditable(land);
    }

    @NotNull
    public ClaimedLand getLand() {
        return controller.getLand();
    }

    @Override
    protected void setupButtons() {
        // Shows the current area count against the AREAS limit of the land.
        FormButtons.add(this, "create", new String[]{"{areas}", "{max}"}, () -> new String[]{
                String.valueOf(controller.areas.size()),
                MessageUtils.formatLimit(controller.land.getLimit(ClaimedLand.LandLimitType.AREAS), getLanguage())
        }, (response) -> {
            // When creation fails, a message form shows the same AREAS limit.
            if (!controller.tryCreateArea(this)) {
                new MessageForm(viewer, "areas", "failure_max", new String[]{"{max}"}, () -> new String[]{MessageUtils.formatLimit(controller.land.getLimit(ClaimedLand.LandLimitType.AREAS), getLanguage())}, null).open();
            }

            return false;
        });
    }

    @Override
    protected void load() {
        controller.load();
    }

    @Override
    protected int getElementCount() {
        return controller.getSize();
    }

    @Override
    protected void addElement(int index, int buttonIndex) {
        AbstractArea area = controller.areas.get(buttonIndex);

        // An area that is not set up gets a button with no click handler. Its text points to
        // "lands assign <name>" instead.
        if (area instanceof LandArea && !((LandArea) area).isSetup()) {
            FormButtons.add(this, "area-setup", new String[]{"{area}", "{cmd}"}, () -> new String[]{area.getColorName(), "lands assign " + area.getName()}, null);
        } else {
            FormButtons.add(this, "area", new String[]{"{area}", "{description}"}, () -> {
                return new String[]{area.getColorName(), area.getDescription((CommandSender) viewer.getPlayer())};
            }, (response) -> {
                // Only set-up areas reach this handler.
                controller.openArea(this, area, viewer, player);
                return false;
            });
        }
    }

    @Override
    @NotNull
    public Object getOwner() {
        return getLand();
    }
}
