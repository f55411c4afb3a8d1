/*
 * Menu showing information about one member, with its title and content delegated to a
 * PlayerInfoText built over this menu and the given land; getTitle and populate each forward a
 * single call to it.
 */
package me.selsarel.lands.gui.playerinfo;

import me.selsarel.lands.common.menu.content.paged.AbstractMenu;
import me.selsarel.lands.common.menu.element.provider.impl.LandOwner;
import me.selsarel.lands.common.menu.holder.description.simple.Description;
import me.selsarel.lands.common.menu.holder.item.simple.MenuHolder;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.jetbrains.annotations.NotNull;

public class PlayerInfoMenu extends AbstractMenu {

    private final PlayerInfoText<AbstractMenu, Description, MenuHolder, LandOwner> provider;

    public PlayerInfoMenu(PlayerContext menuContext, PlayerLandData member, ClaimedLand land) {
        super("player_info", menuContext, member);

        // Assigned before initialize(), so the provider already exists if getTitle or populate run
        // during it.
        provider = new PlayerInfoText<>(this, land);

        initialize();
    }

    @NotNull
    @Override
    public String getTitle() {
        return provider.getText();
    }

    @Override
    protected void populate() {
        provider.addPlaceholders();
    }
}
