package me.selsarel.lands.gui.admin.relations;

import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.framework.gui.button.config.util.ButtonFactory;
import me.selsarel.lands.framework.gui.menu.base.ConfigMenu;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.list.RelationPage;

public class RelationsMenu extends ConfigMenu {

    private final AbstractMemberHolder holder;

    public RelationsMenu(PlayerContext playerContext, PlayerContext saveData, AbstractMemberHolder holder) {
        super("relations", playerContext, saveData);
        this.holder = holder;

        initialize();
    }

    @Override
    protected void addButtons() {
        ButtonFactory.addDynamicButton(this, "allies", null, null, null, null, null, event -> {
            new RelationPage(playerContext, saveData, holder, RelationPage.RelationType.ALLIES, false).open();
            return false;
        });

        ButtonFactory.addDynamicButton(this, "enemies", null, null, null, null, null, event -> {
            new RelationPage(playerContext, saveData, holder, RelationPage.RelationType.ENEMIES, false).open();
            return false;
        });

        ButtonFactory.addDynamicButton(this, "offer_sent", null, null, null, null, null, event -> {
            new RelationPage(playerContext, saveData, holder, RelationPage.RelationType.OFFER_SENT, false).open();
            return false;
        });

        ButtonFactory.addDynamicButton(this, "offer_received", null, null, null, null, null, event -> {
            new RelationPage(playerContext, saveData, holder, RelationPage.RelationType.OFFER_RECEIVED, false).open();
            return false;
        });
    }
}
