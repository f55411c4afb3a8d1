/*
 * Handles the storage command by opening an InventorySnapshot for the sender's configured edit
 * land, and stops early when no such land is set.
 */
package me.selsarel.lands.command.land;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

import me.selsarel.lands.command.framework.LandCommand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.gui.menu.area.InventorySnapshot;
import me.selsarel.lands.area.ClaimedLand;

public class StorageCommand extends LandCommand {

    public StorageCommand() {
        super("storage", false);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
        PlayerLandData landPlayer = LandPlayers.getLandPlayerBySender(sender);
        ClaimedLand land = landPlayer.getConfiguredEditLand();
        // Without an edit land no snapshot is created, and false goes back to the command
        // framework.
        if (land == null) {
            return false;
        }

        new InventorySnapshot(landPlayer, land);
        return true;
    }
}
