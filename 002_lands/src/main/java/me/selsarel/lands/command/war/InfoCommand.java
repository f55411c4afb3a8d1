/*
 * Shows the current war of the player's side through WarState.sendCurrentInfo, or sends a no-war
 * message when there is none. The side is the nation of the edited land when it has one, otherwise
 * the land. A "captureflag" subcommand opens WarCaptureRecipeMenu for the sender, and it needs no
 * edit land.
 */
package me.selsarel.lands.command.war;

import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.gui.war.WarCaptureRecipeMenu;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.memberholder.AbstractMemberHolder;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class InfoCommand extends WarCommand {
    public InfoCommand() {
        super("info", true);
        setSelfExecutable(true);
    }

    @Override
    public void registerSubCommands() {
        addSubCommands(new WarCommand("captureflag", false) {
            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                LandPlayerBase landPlayer = database.getSenderPlayer(sender);
                new WarCaptureRecipeMenu(landPlayer, landPlayer).open();
                return true;
            }
        });
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        LandPlayerBase landPlayer = this.database.getSenderPlayer(sender);
        // With no edited land the command stops without a message from here.
        AbstractMemberHolder holder = resolveHolder(landPlayer.getEditLandOrNull());
        if (holder == null) {
            return false;
        }

        WarState state = holder.getWarState();
        // The no-war message names the holder that was checked, which may be the nation rather
        // than the land.
        if (state == null) {
            landPlayer.sendMessage("wars.general.no-war", new String[]{"{object}"}, new String[]{holder.getWarName()});
            return false;
        }

        state.sendCurrentInfo(landPlayer);
        return true;
    }
}
