/*
 * Supplies the nation menu for a nations root node. With no argument it opens the player's own
 * nation menu or, failing that, the root's "all-nations" action. With an argument it opens the
 * named nation's menu, and either path completes with null when nothing resolves.
 */
package me.selsarel.lands.command.nation;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.framework.command.CommandNode;
import me.selsarel.lands.framework.command.menu.AbstractMenuProvider;
import me.selsarel.lands.framework.gui.action.ActionBase;
import me.selsarel.lands.gui.nation.NationMenu;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * "/nations menu": the menu of the player's nation, or the list of all nations for a player in
 * none. "/nations menu &lt;nation&gt;" opens the menu of that nation.
 */
public class MenuCommand extends AbstractMenuProvider {

    public MenuCommand(CommandNode root) {
        super(root);
    }

    @Override
    protected CompletableFuture<?> createMenu(Player player) {
        LandPlayerBase landPlayer = Lands.getPlugin().getDatabase().getLandPlayer(player);
        // Messages are off here, so a player without a nation sees the nation list instead of an
        // error.
        NationImpl nation = NationCommand.getNation(landPlayer, null, null, false);

        if (nation != null) {
            return CompletableFuture.completedFuture(new NationMenu(landPlayer, landPlayer, nation));
        }

        // If the root has no "all-nations" action, the future completes with null. The list action
        // itself is called with empty arguments and messages on.
        ActionBase list = root.getAction("all-nations");
        return list == null ? CompletableFuture.completedFuture(null) : list.createMenu(player, new String[0], true);
    }

    @Override
    protected CompletableFuture<?> createMenu(CommandSender sender, Player player, String[] args) {
        LandPlayerBase landPlayer = Lands.getPlugin().getDatabase().getLandPlayer(player);
        // Only args[0] is read. Because no flag is passed, getNation requires the player to be
        // trusted in the named nation, so the menu opens only for members, and messages are on to
        // explain any failure.
        NationImpl nation = NationCommand.getNation(landPlayer, null, args[0], true);
        return CompletableFuture.completedFuture(nation == null ? null : new NationMenu(landPlayer, landPlayer, nation));
    }
}
