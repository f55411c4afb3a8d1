/*
 * Supplies the war menu for the player command. A menu is built only when the land the player
 * edits resolves to a holder whose war state exists and is not a mutual declaration. Every other
 * case completes with null, after a chat message when a holder was found.
 */
package me.selsarel.lands.command.war;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.framework.command.CommandNode;
import me.selsarel.lands.framework.command.menu.AbstractMenuProvider;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.gui.war.WarMenu;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.war.declaration.MutualWarDeclaration;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class WarMenuProvider extends AbstractMenuProvider {

    public WarMenuProvider(CommandNode handler) {
        super(handler);
    }

    @Override
    protected CompletableFuture<FlagMenu> createMenu(Player player) {
        LandPlayerBase landPlayer = Lands.getPlugin().getDatabase().getLandPlayer(player);
        AbstractMemberHolder object = WarCommand.resolveHolder(landPlayer.getEditLandOrNull());

        // A null holder skips straight to the null result without any message.
        if (object != null) {
            WarState warState = object.getWarState();

            if (warState != null) {
                // Mutual declarations get a message rather than a menu.
                if (warState instanceof MutualWarDeclaration) {
                    landPlayer.sendMessage("wars.menu.mutual", new String[]{"{object}"}, new String[]{object.getWarName()});
                } else {
                    return CompletableFuture.completedFuture(new WarMenu(landPlayer, landPlayer, warState, object));
                }
            } else {
                landPlayer.sendMessage("wars.general.no-war", new String[]{"{object}"}, new String[]{object.getWarName()});
            }
        }

        return CompletableFuture.completedFuture(null);
    }

    @Override
    protected CompletableFuture<FlagMenu> createMenu(final CommandSender sender, Player player, final String[] args) {
        // The overload that takes a sender and arguments always completes with null.
        return CompletableFuture.completedFuture(null);
    }

}
