package me.selsarel.lands.command.nation;

import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * Sub-command "delete": dissolves the nation of the land the player edits, after confirmation.
 * Only those who may edit the nation can delete it, and not while it is at war.
 */
public class DeleteCommand extends NationCommand {

    public DeleteCommand() {
        super("delete", true);
        addArguments(ArgumentRegistry.CONFIRM);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        LandPlayerBase player = database.getSenderPlayer(sender);
        NationImpl nation = getNation(player);

        if (nation == null) {
            return false;
        }

        // Only the owner of the capital, or one holding the bypass, may end the nation.
        if (!isOwner(player, nation) && !player.hasPermission("nations.admin.nation_edit")) {
            player.sendMessage("general.noaccess.owner", new String[]{"{land}", "{bypass}"}, new String[]{nation.getColorName(), "nations.admin.nation_edit"});
            return false;
        }

        WarState state = nation.getWarState();
        if (state != null) {
            player.sendMessage("war", new String[]{"{object}", "{enemy}"}, new String[]{nation.getColorName(), state.getEnemy(nation).getWarName()});
            return false;
        }

        if (!confirm(sender, args, new String[]{"{nation}"}, new String[]{nation.getColorName()})) {
            return false;
        }

        // The name is read before the nation is gone.
        String name = nation.getColorName();

        nation.delete(player).thenAccept(done -> {
            if (done) {
                player.sendMessage("nations.delete.success", new String[]{"{nation}"}, new String[]{name});
            }
        }).exceptionally(ex -> {
            LandsLogger.error("Failed to delete nation", ex);
            return null;
        });

        return true;
    }
}
