/*
 * Shows the flags of one role in one category as a simple form, with the work done by a
 * RoleFlagPage built around this menu. The title, item count, entries and open handling are each
 * forwarded to that page. The owning area is whatever the page reports as its role object. The
 * page is assigned before initialize, because every overridden hook below reads it.
 */
package me.selsarel.lands.form.flags;

import java.util.List;

import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.framework.gui.button.impl.form.FormButton;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.model.state.form.FormLayout;
import me.selsarel.lands.framework.gui.menu.form.FormMenu;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.roles.TaxPayingRole;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.gui.roles.RoleFlagPage;

import org.geysermc.cumulus.SimpleForm;
import org.jetbrains.annotations.NotNull;

public class RoleFlagsForm extends SimpleFormMenu implements AreaHolder {
    private final RoleFlagPage<FormMenu<SimpleForm.Builder, SimpleForm>, FormLayout, FlagValue, FormButton> form;

    public RoleFlagsForm(AreaFilter plugin, AreaFilter viewer, TaxPayingRole role, RoleFlagCategory category, List<RoleFlag> flags, boolean readOnly) {
        super("flags", plugin, viewer);
        // The page gets this menu as its host, together with the role, its flag list, the
        // read-only switch and the category.
        this.form = new RoleFlagPage<>(this, role, flags, readOnly, category);
        initialize();
    }

    @Override
    public boolean accepts(@NotNull AbstractArea area) {
        // The page records the area. This method then reports acceptance for every area, whatever
        // the page does with it.
        form.accepts(area);
        return true;
    }

    public @NotNull AbstractArea getFormData() {
        return form.getRoleObject();
    }

    /**
     * Left empty on purpose. The buttons come from getItemCount and addEntry, which the page
     * answers.
     */
    @Override
    protected void addButtons() {
    }

    @Override
    protected void onOpen() {
        form.onOpen();
    }

    @Override
    protected int getItemCount() {
        return form.getItemCount();
    }

    @Override
    public @NotNull String getTitle() {
        return form.getTitle();
    }

    @Override
    protected void addEntry(int i, int i1) {
        // Both indices go to the page unchanged.
        form.addEntry(i, i1);
    }

    @Override
    public @NotNull AbstractArea getOwner() {
        // getOwner and getFormData both resolve to the page's role object, so the owner follows
        // the page.
        return getFormData();
    }
}
