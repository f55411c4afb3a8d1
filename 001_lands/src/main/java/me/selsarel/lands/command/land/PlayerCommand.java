/*
 * Opens the player-info menu about the player named in the single required argument.
 * loadPlayerInfo works asynchronously. When its future completes, the menu opening is scheduled on
 * the sender's entity scheduler, so menu work runs in the player's context rather than on the
 * loading thread. The command returns true as soon as the load has started, before the menu
 * exists.
 */
package me.selsarel.lands.command.land;

import me.selsarel.lands.core.LandsLog;
import me.selsarel.lands.core.command.argument.flag.ClaimFlag;
import me.selsarel.lands.core.command.argument.flag.ClaimFlagRef;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.gui.playerinfo.PlayerInfoMenu;
import me.selsarel.lands.player.PlayerInfo;
import me.selsarel.lands.command.base.LandCommand;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class PlayerCommand extends LandCommand {

    public PlayerCommand() {
        super("player", false);

        setFlagRefs(new ClaimFlagRef[]{new ClaimFlagRef(ClaimFlag.PLAYER)});
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        Player player = (Player) sender;

        PlayerInfo playerInfo;

        try {
            playerInfo = (PlayerInfo) parseArgument(sender, args, 0);
        } catch (InvalidInputException ex) {
            return false;
        }

        LandPlayers.loadPlayerInfo(playerInfo.getUuid()).thenAccept(loaded -> {
            LandsLog.getScheduler().runTaskAtEntity(player, () -> {
                // The user is looked up again inside the task rather than captured earlier, so it
                // reflects the state at the moment the menu opens.
                PlayerLandData user = LandPlayers.getPlayerOrDefault(player);
                LandPlayers.getLandPlayerByUuid(player.getUniqueId()).openMenu(new PlayerInfoMenu(user, loaded, null));
            }, null);
        });

        return true;
    }
}
