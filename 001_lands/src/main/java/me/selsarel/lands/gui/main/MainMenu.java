package me.selsarel.lands.gui.main;

import me.selsarel.lands.framework.gui.item.button.form.FormButtons;
import me.selsarel.lands.framework.gui.menu.form.Menu;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.main.limitations.LimitationsMenu;

import org.jetbrains.annotations.NotNull;

public class MainMenu extends Menu {

    public MainMenu(@NotNull PlayerContext player, PlayerContext saveData) {
        super("main", player, saveData);
        build();
    }

    @Override
    protected void addFooter() {
        // Fully qualified because this class is also named MainMenu. Both casts require
        // PlayerLandData.
        me.selsarel.lands.gui.inventory.member.MainMenu.addItems(this, getTitle(), (PlayerLandData) player, (PlayerLandData) saveData);
        FormButtons.addButton(this, "limitations", null, null, response -> {
            // LimitationsMenu receives only the viewing player, not saveData.
            new LimitationsMenu(player).open();
            return false;
        });
    }
}
