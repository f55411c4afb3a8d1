/*
 * Moves a nation's capital to another member land after checks on membership, level and
 * confirmation. The nation comes from the player with the NATION_EDIT flag passed to the lookup,
 * and the land comes from the first argument. Once the action is confirmed, the change is set,
 * saved and published.
 */
package me.selsarel.lands.command.nation;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.command.argument.InputArguments;
import me.selsarel.lands.levels.LandLevel;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SetCapitalCommand extends NationCommand {

    public SetCapitalCommand() {
        super("setcapital", true);

        addArguments(new ArgumentRegistry(InputArguments.LAND), ArgumentRegistry.CONFIRM);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        LandPlayerBase landPlayer = database.getSenderPlayer(sender);

        // The lookup is given the NATION_EDIT flag, and a null result ends the command.
        NationImpl nation = getNation(landPlayer, Flags.NATION_EDIT, null);
        if (nation == null) {
            return false;
        }

        ClaimedLand land;
        try {
            land = (ClaimedLand) parseArgument(sender, args, 0);
        } catch (InvalidInputException exception) {
            return false;
        }

        // The target must already be a member land of this nation; a land outside it is refused.
        if (!nation.isMember(land)) {
            landPlayer.sendMessage("nations.general.not-trusted", new String[]{"{nation}", "{land}"}, new String[]{nation.getColorName(), land.getColorName()});
            return false;
        }

        @Nullable LandLevel capitalLevel = Lands.getPlugin().getLevelsConfig().creationLevel;
        // Levels are compared by position: with the creation level at position 2, a land at
        // position 1 is refused and a land at 2 or higher passes; a null creation level skips the
        // check.
        if (capitalLevel != null && land.getLevelInfo().position < capitalLevel.position) {
            landPlayer.sendMessage("nations.setcapital.level", new String[]{"{land}", "{nation}", "{level}", "{current}"}, new String[]{land.getColorName(), nation.getColorName(), capitalLevel.getLocalizedName(landPlayer), land.getLevelInfo().getLocalizedName(landPlayer)});
            return false;
        }

        if (!confirm(sender, args, new String[]{"{nation}", "{land}"}, new String[]{nation.getColorName(), land.getColorName()})) {
            return false;
        }

        // The capital is set first and then saved and published, so the stored and published state
        // includes the new capital.
        nation.setCapital(land);
        nation.saveAndPublishToRedis();

        landPlayer.sendMessage("nations.setcapital.success", new String[]{"{nation}", "{land}"}, new String[]{nation.getColorName(), land.getColorName()});
        return true;
    }
}
