/*
 * Handles choosing which member land serves as a nation's capital. It resolves the nation the
 * sender may edit and parses the target land. It requires that land to belong to the nation and,
 * when the levels config defines a spawn level, to have at least that level. It asks for
 * confirmation before changing the capital and marking the nation as changed.
 */
package me.selsarel.lands.command;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.nation.argument.CommandArgumentType;
import me.selsarel.lands.config.level.structure.LevelStructure;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.framework.command.handler.argument.CommandArgument;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SetCapitalCommand extends NationCommand {
    public SetCapitalCommand() {
        super("setcapital", true);
        addArguments(
                new CommandArgument(CommandArgumentType.LAND),
                CommandArgument.CONFIRM);
    }

    @Override
    public boolean execute(@NotNull final CommandSender sender, final String[] arguments) {
        final PlayerLandData pl = database.getLandPlayer(sender);
        final NationImpl role = getNation(pl, Flags.NATION_EDIT, null);
        if (role == null) return false;
        final ClaimedLand land;

        try {
            // parseArgument reports its own error to the sender on bad input, so the command just
            // returns false here.
            land = (ClaimedLand) parseArgument(sender, arguments, 0);
        } catch (final InvalidInputException e) {
            return false;
        }

        if (!role.isMember(land)) {
            pl.sendMessage("nations.general.not-trusted", new String[]{"{nation}", "{land}"}, new String[]{role.getColorName(), land.getColorName()});
            return false;
        }

        // A null spawn level means no minimum level is configured, so any member land may become
        // capital.
        final @Nullable LevelStructure spawn = Lands.getPlugin().getLevelsConfig().spawn;

        if (spawn != null) {
            // The raw level numbers are compared; for example, a land at level 2 is refused when
            // the spawn level is 3.
            if (land.getLevelRaw().level < spawn.level) {
                pl.sendMessage("nations.setcapital.level", new String[]{"{land}", "{nation}", "{level}", "{current}"}, new String[]{land.getColorName(), role.getColorName(), Lands.getPlugin().getLevelsConfig().spawn.name, land.getLevelRaw().name});
                return false;
            }
        }

        // confirm returns false until the confirmation argument is given, so the first call only
        // prompts.
        if (!confirm(sender, arguments, new String[]{"{nation}", "{land}"}, new String[]{role.getColorName(), land.getColorName()})) {
            return false;
        }

        role.setCapital(land);
        pl.sendMessage("nations.setcapital.success", new String[]{"{nation}", "{land}"}, new String[]{role.getColorName(), land.getColorName()});
        role.setUserInteractionChange();
        return true;
    }
}
