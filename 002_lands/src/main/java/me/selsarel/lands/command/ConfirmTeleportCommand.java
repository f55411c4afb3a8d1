package me.selsarel.lands.command;

import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.teleportation.Teleportation;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Goes on with the player's last teleport that stopped at an unsafe target, while the time its
 * message named has not run out: at once and without the safety check.
 */
public class ConfirmTeleportCommand extends NationCommandBase {

    public ConfirmTeleportCommand() {
        super("confirmtp", false);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
        LandPlayerBase landPlayer = database.getLandPlayer((Player) sender);
        Teleportation teleportation = landPlayer.getUnsafeTeleportation();
        landPlayer.setUnsafeTeleportation(null);

        if (teleportation == null || teleportation.isExpired()) {
            landPlayer.sendMessage("teleportation.none");
            return false;
        }

        teleportation.skipDelay();
        return true;
    }
}
