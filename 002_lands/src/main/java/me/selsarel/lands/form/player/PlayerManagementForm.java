package me.selsarel.lands.form.player;

import me.selsarel.lands.bedrock.form.button.action.simple.FormAction;
import me.selsarel.lands.bedrock.form.content.item.base.FormItem;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.bedrock.form.type.base.Form;
import me.selsarel.lands.bedrock.form.type.base.SimpleFormBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.gui.form.area.AreaForm;
import me.selsarel.lands.gui.menu.land.settings.players.MembersSection;

import org.geysermc.cumulus.SimpleForm;
import org.jetbrains.annotations.NotNull;

/**
 * Simple form listing an area's members. Entries and the area are both held by MembersSection.
 */
public class PlayerManagementForm extends SimpleFormBase implements AreaForm {

    private final MembersSection<Form<SimpleForm.Builder, SimpleForm>, Messages, FormItem, FormAction> form;

    public PlayerManagementForm(@NotNull AreaFilter plugin, AreaFilter viewer, AbstractArea area, boolean readOnly) {
        super("player-management", plugin, viewer);
        // The section must exist before setArea, which writes the area into it.
        this.form = new MembersSection<>(this, readOnly);
        setArea(area);
        initialize();
    }

    @Override
    public boolean setArea(@NotNull AbstractArea area) {
        // Always returns true. The area lives in the section, so getFormData reads it back from
        // there.
        this.form.setLand(area);
        return true;
    }

    public @NotNull AbstractArea getFormData() {
        return this.form.getLand();
    }

    @Override
    protected void addContent() {
        this.form.addEntries();
    }

    @Override
    public @NotNull Object getHolderObject() {
        return getFormData();
    }
}
