/*
 * Admin entry menu built from the "admin_main" config key with two buttons: one opens the
 * wilderness admin menu for the world the viewer stands in, the other opens the admin lands menu.
 */
package me.selsarel.lands.gui.admin.main;

import me.selsarel.lands.Lands;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.framework.gui.button.config.util.ButtonFactory;
import me.selsarel.lands.framework.gui.button.config.util.MenuMessages;
import me.selsarel.lands.framework.gui.menu.base.ConfigMenu;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.admin.AdminLandsMenu;

public class AdminMainMenu extends ConfigMenu {

    public AdminMainMenu(PlayerContext playerContext, PlayerContext saveData) {
        super("admin_main", playerContext, saveData);
        initialize();
    }

    @Override
    protected void addButtons() {
        ButtonFactory.addButton(this, "wilderness", event -> {
            // The lookup uses the viewer's current world, so the result depends on where the admin
            // stands when clicking.
            ClaimedWorld claimWorld = Lands.getPlugin().getDatabase().getClaimedWorld(playerContext.getPlayer().getWorld());

            // A world with no claim data sends the "failure_world" message instead of opening a
            // menu.
            if (claimWorld == null) {
                MenuMessages.sendMessage(this, "failure_world", event);
                return false;
            }

            new AdminWildernessMenu(playerContext, saveData, claimWorld).open();
            return false;
        });

        ButtonFactory.addButton(this, "lands", event -> {
            new AdminLandsMenu(playerContext, saveData).open();
            return false;
        });
    }
}
