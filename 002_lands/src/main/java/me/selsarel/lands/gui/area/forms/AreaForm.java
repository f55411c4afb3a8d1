/*
 * Builds a simple form for one area. The constructor stores the area and then calls init(), and
 * addButtons adds the area's settings buttons from AreaSettingsMenu, followed by buttons that open
 * AreaSettingsForm, a guarded delete flow and AreaSpawnForm. The stored area also supplies the
 * {land} and {area} placeholder values and is what getOwner returns.
 */
package me.selsarel.lands.gui.area.forms;

import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.menu.UnhandledItemResponseException;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.dialog.bedrock.confirm.ConfirmForm;
import me.selsarel.lands.framework.gui.dialog.bedrock.message.MessageForm;
import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.area.settings.menu.AreaSettingsMenu;
import me.selsarel.lands.gui.menu.claims.AreaMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AreaForm extends SimpleFormMenu implements AreaHolder {

    private AbstractArea area;

    public AreaForm(@NotNull AreaFilter filter, AreaFilter secondFilter, AbstractArea area) {
        super("area", filter, secondFilter);

        // accepts must run before init() so the area field is already set when addButtons or the
        // placeholder methods read it.
        accepts(area);
        init();
    }

    @Override
    @Nullable
    public String[] getPlaceholderKeys() {
        // Keys match getPlaceholderValues by index: {land} gets the land's color name and {area}
        // gets the area's.
        return new String[]{"{land}", "{area}"};
    }

    @Override
    public String[] getPlaceholderValues() {
        return new String[]{area.getLand().getColorName(), area.getColorName()};
    }

    @Override
    public boolean accepts(@NotNull AbstractArea area) {
        this.area = area;
        return true;
    }

    @NotNull
    public AbstractArea getArea() {
        return area;
    }

    @Override
    protected void addButtons() {
        // viewer is cast to LandPlayerBase here and in the delete flow, and target only here; both
        // must be LandPlayerBase instances or a ClassCastException is thrown.
        AreaSettingsMenu.addSettingsButtons(this, getMessages(), (LandPlayerBase) viewer, (LandPlayerBase) target, area);
        FormButtons.add(this, "settings", null, null, (response) -> {
            new AreaSettingsForm(viewer, target, area).open();
            return false;
        });

        // Delete is offered only for a non-default area whose parent grants the viewer
        // AREA_ASSIGN.
        if (!area.isDefault() && area.getParent().hasRoleFlag2((LandPlayerBase) viewer, Flags.AREA_ASSIGN, false)) {
            FormButtons.add(this, "delete", null, null, (response) -> {
                // Editability is checked again when the button is clicked. A rented area shows a
                // message keyed by the result's string, a default area does nothing, success asks
                // for confirmation before deleting the area as the viewer, and any other result
                // throws UnhandledItemResponseException.
                AreaMenu.Result result = AreaMenu.checkEditable(area);

                switch (result) {
                    case FAILURE_RENTED:
                        new MessageForm(viewer, "delete", result.toString(), null, null, null).open();
                        break;
                    case FAILURE_DEFAULT:
                        break;
                    case SUCCESS:
                        new ConfirmForm(viewer, 2, 1, () -> area.delete((LandPlayerBase) viewer)).open();
                        break;
                    default:
                        throw new UnhandledItemResponseException();
                }

                return false;
            });
        }

        FormButtons.add(this, "spawn", null, null, (response) -> {
            new AreaSpawnForm(viewer, area).open();
            return false;
        });
    }

    @Override
    @NotNull
    public AbstractArea getOwner() {
        return getArea();
    }
}
