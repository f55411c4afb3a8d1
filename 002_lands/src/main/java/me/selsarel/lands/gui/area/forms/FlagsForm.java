package me.selsarel.lands.gui.area.forms;

import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.element.button.form.FlagContext;
import me.selsarel.lands.framework.gui.flag.entry.type.FlagEntry;
import me.selsarel.lands.framework.gui.flag.item.type.FlagItem;
import me.selsarel.lands.framework.gui.form.bedrock.DualFilterForm;
import me.selsarel.lands.framework.gui.form.bedrock.FormBuilder;
import me.selsarel.lands.gui.holder.form.AreaClaimant;
import me.selsarel.lands.gui.menus.area.view.flags.FlagList;

import org.geysermc.cumulus.SimpleForm;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no area of its own. The area, flag paging, count and title all come from the FlagList
 * handler.
 */
public class FlagsForm extends DualFilterForm implements AreaClaimant {

    /**
     * Field initializers run after super(...) returns and before the constructor body, so setArea
     * below finds the handler. A method overridden here and called from the super constructor
     * would see it as null.
     */
    private final FlagList<FormBuilder<SimpleForm.Builder, SimpleForm>, FlagEntry, FlagItem, FlagContext> handler = new FlagList<>(this);

    public FlagsForm(@NotNull AreaFilter filter, @NotNull AreaFilter secondFilter, AbstractArea area) {
        super("flags", filter, secondFilter);

        setArea(area);
        init();
    }

    @Override
    public boolean setArea(@NotNull AbstractArea area) {
        // Returns FlagList's result, so unlike the other forms this may report failure.
        return handler.setArea(area);
    }

    @NotNull
    public AbstractArea getArea() {
        return handler.getArea();
    }

    @Override
    protected void buildForm() {

    }

    @Override
    protected void updateFlags(int first, int last) {
        handler.updateFlags(first, last);
    }

    @Override
    protected void reset() {
        handler.reset();
    }

    @Override
    protected int getCount() {
        return handler.getCount();
    }

    @Override
    @NotNull
    public String getTitle() {
        return handler.getTitle();
    }

    @Override
    @NotNull
    public Object getValue() {
        return getArea();
    }
}
