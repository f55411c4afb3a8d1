/*
 * Manages an area's members as a simple form, with the work done by a MembersSection. The section
 * supplies the buttons and keeps the area that accepts hands it. That area is read back as both
 * the form data and the owner.
 */
package me.selsarel.lands.form.player;

import me.selsarel.lands.framework.gui.button.impl.form.FormButton;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.model.state.form.FormLayout;
import me.selsarel.lands.framework.gui.menu.form.FormMenu;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.gui.menu.land.settings.players.MembersSection;

import org.geysermc.cumulus.SimpleForm;
import org.jetbrains.annotations.NotNull;

public class PlayerManagementForm extends SimpleFormMenu implements AreaHolder {

    private final MembersSection<FormMenu<SimpleForm.Builder, SimpleForm>, FormLayout, FlagValue, FormButton> form;

    public PlayerManagementForm(@NotNull AreaFilter plugin, AreaFilter viewer, AbstractArea area, boolean readOnly) {
        super("player-management", plugin, viewer);
        // The section must exist before accepts, which writes the area into it.
        this.form = new MembersSection<>(this, readOnly);
        // accepts runs before initialize, so the section holds the area before any buttons are
        // added.
        accepts(area);
        initialize();
    }

    @Override
    public boolean accepts(@NotNull AbstractArea area) {
        // Every area is accepted. The section only receives it, and its answer is not consulted.
        this.form.accepts(area);
        return true;
    }

    public @NotNull AbstractArea getFormData() {
        // This returns the land kept by the section, which is the area last passed through
        // accepts.
        return this.form.getLand();
    }

    @Override
    protected void addButtons() {
        this.form.addButtons();
    }

    @Override
    public @NotNull AbstractArea getOwner() {
        return getFormData();
    }
}
