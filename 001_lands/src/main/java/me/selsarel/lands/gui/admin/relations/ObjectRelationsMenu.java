/*
 * Relations view for one land or nation, built from the "object_info_relations" key. Two items
 * show the holder's enemy and ally counts, and clicking either one opens a RelationMenu of that
 * kind for the viewer and target, with the last argument true.
 */
package me.selsarel.lands.gui.admin.relations;

import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.gui.membership.RelationMenu;

import org.jetbrains.annotations.NotNull;

public class ObjectRelationsMenu extends FlagMenu {

    private final AbstractMemberHolder holder;

    public ObjectRelationsMenu(@NotNull AreaFilter playerContext, AreaFilter saveData, AbstractMemberHolder holder) {
        super("object_info_relations", playerContext, saveData);
        this.holder = holder;
        initialize();
    }

    @Override
    protected void addButtons() {
        // The count is the size of the holder's enemies collection, read each time the supplier
        // runs; the allies item below works the same way.
        GuiItemHelper.addItem(this, "enemies", null, new String[]{
                "{enemies}"}, () -> new String[]{String.valueOf(holder.getEnemies().size())}, null, null, event -> {
            new RelationMenu(viewer, target, holder, RelationMenu.Kind.ENEMIES, true).open();
            return false;
        });

        GuiItemHelper.addItem(this, "allies", null, new String[]{
                "{allies}"}, () -> new String[]{String.valueOf(holder.getAllies().size())}, null, null, event -> {
            new RelationMenu(viewer, target, holder, RelationMenu.Kind.ALLIES, true).open();
            return false;
        });
    }
}
