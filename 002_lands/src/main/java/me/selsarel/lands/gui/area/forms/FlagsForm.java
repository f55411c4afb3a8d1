/*
 * Simple form that lists an area's flags by handing all area state and paging to a FlagList built
 * over this form. accepts, getArea, addEntry, loadItems, getItemCount and getTitle all forward to
 * that handler, so the form's entries come from it.
 */
package me.selsarel.lands.gui.area.forms;

import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.button.impl.form.FormButton;
import me.selsarel.lands.framework.gui.model.state.form.FormLayout;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.framework.gui.menu.form.FormMenu;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.gui.menus.area.view.flags.FlagList;

import org.geysermc.cumulus.SimpleForm;
import org.jetbrains.annotations.NotNull;

public class FlagsForm extends SimpleFormMenu implements AreaHolder {

    /**
     * Field initializers run after super(...) returns and before the constructor body, so accepts
     * below finds the handler. A method overridden here and called from the super constructor
     * would see it as null.
     */
    private final FlagList<FormMenu<SimpleForm.Builder, SimpleForm>, FormLayout, FlagValue, FormButton> handler = new FlagList<>(this);

    public FlagsForm(@NotNull AreaFilter filter, @NotNull AreaFilter secondFilter, AbstractArea area) {
        super("flags", filter, secondFilter);

        accepts(area);
        init();
    }

    @Override
    public boolean accepts(@NotNull AbstractArea area) {
        // Unlike the other area forms, the result here comes from the handler, so it may be false;
        // the constructor ignores the returned value.
        return handler.accepts(area);
    }

    @NotNull
    public AbstractArea getArea() {
        return handler.getArea();
    }

    @Override
    protected void addButtons() {

    }

    @Override
    protected void addEntry(int first, int last) {
        handler.addEntry(first, last);
    }

    @Override
    protected void loadItems() {
        handler.loadItems();
    }

    @Override
    protected int getItemCount() {
        return handler.getItemCount();
    }

    @Override
    @NotNull
    public String getTitle() {
        return handler.getTitle();
    }

    @Override
    @NotNull
    public AbstractArea getOwner() {
        return getArea();
    }
}
