/*
 * Builds the admin main menu with two buttons: one opens wilderness settings for the world the
 * viewer is currently standing in, and the other opens the admin lands list.
 */
package me.selsarel.lands.gui.admin;

import me.selsarel.lands.Lands;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.admin.gui.AdminLandsMenu;
import me.selsarel.lands.area.model.LandWorldImpl;

import org.jetbrains.annotations.NotNull;

public class AdminMainMenu extends FlagMenu {

    public AdminMainMenu(@NotNull AreaFilter menu) {
        super("admin_main", menu);

        initialize();
    }

    @Override
    protected void addButtons() {
        GuiItemHelper.addItem(this, "wilderness", (event) -> {
            // The world is resolved from the viewer's current Bukkit world at click time, so the
            // wilderness menu always edits the world the admin stands in.
            LandWorldImpl world = Lands.getPlugin().getDatabase().getWorld(this.viewer.getPlayer().getWorld());

            // A null result means the database has no entry for this world, so the failure message
            // is shown and no menu opens.
            if(world == null) {
                GuiFailureHelper.sendFailure(this, "failure_world", event);
                return false;
            }

            // this.target is passed as the wilderness menu's back argument.
            new AdminWildernessMenu(this.viewer, this.target, world).open();
            return false;
        });

        GuiItemHelper.addItem(this, "lands", (event) -> {
            new AdminLandsMenu(this.viewer).open();
            return false;
        });
    }
}
