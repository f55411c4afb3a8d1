/*
 * Base for menu views, with static lookups that start from a Bukkit player's land data in the
 * plugin database. getWarState goes through getWarData and turns a missing war into null,
 * optionally messaging the player.
 */
package me.selsarel.lands.menu;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.framework.gui.view.MenuView;
import me.selsarel.lands.command.NationCommand;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MenuHelper extends MenuView {

    public MenuHelper(@NotNull String menu) {
        // The menu name is used as the key too.
        super(menu, menu);
    }

    public MenuHelper(@NotNull String menu, @NotNull String key) {
        super(menu, key);
    }

    @Nullable
    protected static NationImpl getLandPlayer(Player player, boolean error) {
        return NationCommand.getPlayerNation(Lands.getPlugin().getDatabase().getPlayerLandData(player));
    }

    @Nullable
    protected static WarState getWarState(Player player, boolean error) {
        // A null from findWarLand ends the lookup here; any error message for that case comes from
        // findWarLand, which gets the same flag.
        ClaimedLand data = getWarData(player, error);

        if (data == null) {
            return null;
        }

        WarState state = data.getWarState();

        if (state == null) {
            // Only when error is true does the player get the no-war message, with {object} set to
            // the land's war name.
            if (error) {
                getLandPlayerData(player).sendMessage("wars.general.no-war",
                        new String[]{"{object}"},
                        new String[]{data.getWarName()});
            }

            return null;
        }

        return state;
    }

    @NotNull
    protected static PlayerLandData getLandPlayerData(Player player) {
        return Lands.getPlugin().getDatabase().getPlayerLandData(player);
    }

    @Nullable
    protected static ClaimedLand getWarData(Player player, boolean error) {
        return Lands.getPlugin().getDatabase().getPlayerLandData(player).findWarLand(error);
    }
}
