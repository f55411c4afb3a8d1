package me.selsarel.lands.gui.admin.relations;

import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.framework.gui.button.config.util.ButtonFactory;
import me.selsarel.lands.framework.gui.menu.base.ConfigMenu;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.list.RelationPage;

import org.jetbrains.annotations.NotNull;

public class ObjectRelationsMenu extends ConfigMenu {

    private final AbstractMemberHolder holder;

    public ObjectRelationsMenu(@NotNull PlayerContext playerContext, PlayerContext saveData, AbstractMemberHolder holder) {
        super("object_info_relations", playerContext, saveData);
        this.holder = holder;
        initialize();
    }

    @Override
    protected void addButtons() {
        ButtonFactory.addDynamicButton(this, "enemies", null, new String[]{
                "{enemies}"}, () -> new String[]{String.valueOf(holder.getEnemies().size())}, null, null, event -> {
            new RelationPage(playerContext, saveData, holder, RelationPage.RelationType.ENEMIES, true).open();
            return false;
        });

        ButtonFactory.addDynamicButton(this, "allies", null, new String[]{
                "{allies}"}, () -> new String[]{String.valueOf(holder.getAllies().size())}, null, null, event -> {
            new RelationPage(playerContext, saveData, holder, RelationPage.RelationType.ALLIES, true).open();
            return false;
        });
    }
}
