/*
 * Opens the wars menu for the sender, and the cast at execute assumes that sender is a player.
 */
package me.selsarel.lands.command.war;

import me.selsarel.lands.gui.menu.wars.WarsMenu;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class ListCommand extends me.selsarel.lands.command.war.WarCommand {

    public ListCommand() {
        super("list", false);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
        new WarsMenu(me.selsarel.lands.command.war.ListCommand.this.database.getLandPlayer((Player) sender)).open();
        return true;
    }
}
