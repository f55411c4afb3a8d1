/*
 * Removes a member land from the sender's nation. The nation is resolved with the NATION_EDIT flag
 * and the land argument is parsed by name. untrustLand then runs the checks and the removal and
 * returns a LandResult that execute passes to the player. On success, the nation is saved and then
 * the land is saved and published.
 */
package me.selsarel.lands.command.nation;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import me.selsarel.lands.api.events.nation.member.NationUntrustLandEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.command.base.ArgumentContext;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.result.types.ResultType;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UntrustCommand extends NationCommand {

    public UntrustCommand() {
        super("untrust", true);

        // Completion lists the command names of the member lands in the nation the typing player
        // may edit; console senders, or players without such a nation, get null.
        addArguments(new ArgumentRegistry(new CommandArgument("land", "general.input.land") {
            @Override
            public @Nullable List<String> complete(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
                if (player != null) {
                    NationImpl nation = NationCommand.getNation(UntrustCommand.this.database.getLandPlayer(player), Flags.NATION_EDIT, null);
                    if (nation != null) {
                        return ArgumentContext.filter(input, nation.getMemberLands().stream().map(AbstractMemberHolder::getCMDName).collect(Collectors.toList()));
                    }
                }

                return null;
            }

            @Override
            public Object parse(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
                // An unknown name makes requireNonNull throw NullPointerException instead of
                // returning null.
                return Objects.requireNonNull(UntrustCommand.this.database.getLandByName(input));
            }
        }));
    }

    /**
     * Checks run in a fixed order: edit permission (asked silently, with the result carrying the
     * message), then membership, then capital, then the cancellable event. Only after every check
     * passes is the land removed. For example, untrusting the capital returns
     * nations.untrust.capital and changes nothing. Every failure result ends with false, and only
     * success ends with true.
     */
    public static LandResult untrustLand(NationImpl nation, ClaimedLand land, LandPlayerBase player) {
        if (!nation.hasRoleFlag2(player, Flags.NATION_EDIT, false)) {
            return new LandResult(ResultType.FAILURE, "nations.general.noaccess", new String[]{"{nation}", "{flag}", "{bypass}"}, new String[]{nation.getColorName(), Flags.NATION_EDIT.getName(), Flags.NATION_EDIT.getBypassPermission()}, false);
        }

        if (!nation.isMember(land)) {
            return new LandResult(ResultType.FAILURE, "nations.untrust.already", new String[]{"{land}", "{nation}"}, new String[]{land.getColorName(), nation.getColorName()}, false);
        }

        if (nation.getCapitalLand().equals(land)) {
            return new LandResult(ResultType.FAILURE, "nations.untrust.capital", new String[]{"{land}", "{nation}"}, new String[]{land.getColorName(), nation.getColorName()}, false);
        }

        // Listeners see only requests that already passed every check; a cancelled event returns a
        // failure with no message key.
        if (EventManager.callCancelled(new NationUntrustLandEvent(nation, land, player.getUID(), NationUntrustLandEvent.UntrustReason.COMMAND))) {
            return new LandResult(ResultType.FAILURE, null, null, null, false);
        }

        nation.removeLand(land, player);
        return new LandResult(ResultType.SUCCESS, "nations.untrust.success", new String[]{"{land}", "{nation}"}, new String[]{land.getColorName(), nation.getColorName()}, true);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        LandPlayerBase player = this.database.getSenderPlayer(sender);
        // The nation is resolved before the argument is parsed, so a player with no editable
        // nation stops here without any argument parsing.
        NationImpl nation = NationCommand.getNation(player, Flags.NATION_EDIT, null);
        if (nation == null) {
            return false;
        }

        ClaimedLand land;
        try {
            land = (ClaimedLand) getArgument(sender, args, 0);
        } catch (InvalidInputException ignored) {
            return false;
        }

        LandResult result = untrustLand(nation, land, player);
        if (result.handle(player)) {
            // thenCompose starts the land save only after the nation save has completed, and
            // execute returns without waiting for either.
            nation.save().thenCompose(unused -> land.saveAndPublishToRedis());
            return true;
        }

        return false;
    }

}
