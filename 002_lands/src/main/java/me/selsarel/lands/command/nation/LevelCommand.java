package me.selsarel.lands.command.nation;

import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.gui.membership.LevelProgressMenu;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Sub-command "level": opens the level progress menu of the player's nation.
 */
public class LevelCommand extends NationCommand {

    public LevelCommand() {
        super("level", false);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        LandPlayerBase landPlayer = database.getLandPlayer((Player) sender);
        NationImpl nation = getNation(landPlayer);

        // Nothing opens when the player has no nation.
        if (nation == null) {
            return false;
        }

        new LevelProgressMenu(landPlayer, landPlayer, nation).open();
        return true;
    }
}
