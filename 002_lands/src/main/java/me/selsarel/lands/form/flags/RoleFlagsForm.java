package me.selsarel.lands.form.flags;

import java.util.List;

import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.bedrock.form.button.action.simple.FormAction;
import me.selsarel.lands.bedrock.form.content.item.base.FormItem;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.bedrock.form.type.base.Form;
import me.selsarel.lands.bedrock.form.type.base.SimpleFormBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.roles.TaxPayingRole;
import me.selsarel.lands.gui.form.area.AreaForm;
import me.selsarel.lands.gui.roles.RoleFlagPage;

import org.geysermc.cumulus.SimpleForm;
import org.jetbrains.annotations.NotNull;

/**
 * Bedrock simple form for one role's flags in one category. Title, button count, opening and
 * clicks are all handled by the RoleFlagPage.
 */
public class RoleFlagsForm extends SimpleFormBase implements AreaForm {
    private final RoleFlagPage<Form<SimpleForm.Builder, SimpleForm>, Messages, FormItem, FormAction> form;

    public RoleFlagsForm(AreaFilter plugin, AreaFilter viewer, TaxPayingRole role, RoleFlagCategory category, List<RoleFlag> flags, boolean readOnly) {
        super("flags", plugin, viewer);
        // Assigned before initialize() because every overridden hook below reads form.
        this.form = new RoleFlagPage<>(this, role, flags, readOnly, category);
        initialize();
    }

    @Override
    public boolean setArea(@NotNull AbstractArea area) {
        // Always returns true. The area goes to the page as the selected role, not to a field
        // here.
        form.selectRole(area);
        return true;
    }

    public @NotNull AbstractArea getFormData() {
        return form.getRoleObject();
    }

    /**
     * Left empty on purpose. The buttons come from getButtonCount and onClick, which the page
     * answers.
     */
    @Override
    protected void addContent() {
    }

    @Override
    protected void onOpen() {
        form.onOpen();
    }

    @Override
    protected int getButtonCount() {
        return form.getFlagCount();
    }

    @Override
    public @NotNull String getTitle() {
        return form.getRoleTitle();
    }

    @Override
    protected void onClick(int i, int i1) {
        // Both click indices go to the page unchanged.
        form.onFlagClick(i, i1);
    }

    @Override
    public @NotNull Object getHolderObject() {
        return getFormData();
    }
}
