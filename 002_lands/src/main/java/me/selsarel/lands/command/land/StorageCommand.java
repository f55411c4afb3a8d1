/*
 * Opens the storage menu for the sender's edit land, and stops with no message here when the
 * sender has none.
 */
package me.selsarel.lands.command.land;

import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.gui.menu.land.storage.LandStorageMenu;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class StorageCommand extends NationCommandBase {

    public StorageCommand() {
        super("storage", false);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
        LandPlayerBase landPlayer = database.getSenderPlayer(sender);
        ClaimedLand land = landPlayer.getEditLandOrNull();

        if (land == null) {
            return false;
        }

        // The menu is created and not kept; the command holds no reference to it.
        new LandStorageMenu(landPlayer, land);
        return true;
    }
}
