/*
 * Relations menu built from the "relations" key with four plain buttons, each opening a
 * RelationMenu for the held land or nation: allies, enemies, offers sent and offers received.
 * Unlike the object-info relations menu, these items carry no placeholders and pass false as the
 * last argument.
 */
package me.selsarel.lands.gui.admin.relations;

import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.gui.membership.RelationMenu;

public class RelationsMenu extends FlagMenu {

    /**
     * The land or nation whose relations are listed; every button passes it on unchanged.
     */
    private final AbstractMemberHolder holder;

    public RelationsMenu(AreaFilter playerContext, AreaFilter saveData, AbstractMemberHolder holder) {
        super("relations", playerContext, saveData);
        this.holder = holder;

        initialize();
    }

    @Override
    protected void addButtons() {
        GuiItemHelper.addItem(this, "allies", null, null, null, null, null, event -> {
            new RelationMenu(viewer, target, holder, RelationMenu.Kind.ALLIES, false).open();
            return false;
        });

        GuiItemHelper.addItem(this, "enemies", null, null, null, null, null, event -> {
            new RelationMenu(viewer, target, holder, RelationMenu.Kind.ENEMIES, false).open();
            return false;
        });

        // The two offer buttons differ from the others only in the Kind value they pass.
        GuiItemHelper.addItem(this, "offer_sent", null, null, null, null, null, event -> {
            new RelationMenu(viewer, target, holder, RelationMenu.Kind.OFFER_SENT, false).open();
            return false;
        });

        GuiItemHelper.addItem(this, "offer_received", null, null, null, null, null, event -> {
            new RelationMenu(viewer, target, holder, RelationMenu.Kind.OFFER_RECEIVED, false).open();
            return false;
        });
    }
}
