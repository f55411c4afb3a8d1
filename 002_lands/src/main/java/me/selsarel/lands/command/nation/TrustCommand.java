package me.selsarel.lands.command.nation;

import me.selsarel.lands.command.argument.InputArguments;
import me.selsarel.lands.impl.invite.LandNationInvite;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.impl.membershiprequest.LandMemberShipRequestImpl;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * Subcommand "trust": takes a land into the sender's nation. A land that asked to join is added at
 * once; any other land is invited and joins when one who may edit it accepts ("nations accept").
 */
public class TrustCommand extends NationCommand {

    public TrustCommand() {
        super("trust", true);
        addArguments(new ArgumentRegistry(InputArguments.LAND));
    }

    /**
     * Trusts the land in the nation and tells the player the outcome. Nothing is saved; callers
     * save on a success.
     */
    public static TrustResult trust(@NotNull NationImpl nation, @NotNull ClaimedLand land, @NotNull LandPlayerBase player) {
        if (!nation.hasRoleFlag2(player, Flags.NATION_EDIT, true)) {
            return TrustResult.FAILURE_ACCESS;
        }

        if (nation.isMember(land)) {
            player.sendMessage("nations.trust.already", new String[]{"{land}", "{nation}"}, new String[]{land.getColorName(), nation.getColorName()});
            return TrustResult.FAILURE_ALREADY;
        }

        // only normal lands can be added to nations.
        if (land.getLandType() != LandType.LAND) {
            player.getCommandSender().sendMessage(ChatColor.RED + "You can only add normal lands to a nation.");
            return TrustResult.FAILURE_TYPE;
        }

        NationImpl other = land.getNation();
        if (other != null) {
            player.sendMessage("nations.accept.already", new String[]{"{land}", "{nation}"}, new String[]{land.getColorName(), other.getColorName()});
            return TrustResult.FAILURE_OTHER_NATION;
        }

        LandNationInvite invite = (LandNationInvite) nation.createInvite(land);
        boolean requested = nation.getMembershipRequests().stream()
                .anyMatch(request -> request instanceof LandMemberShipRequestImpl && ((LandMemberShipRequestImpl) request).getLandData().equals(land));

        // A land that asked to join accepts the invite right away, with the same event as an
        // accepted invite. A cancelled event revokes the invite.
        if (requested) {
            if (!invite.acceptInto(player)) {
                return TrustResult.FAILURE_CANCELLED;
            }

            player.sendMessage("nations.accept.success", new String[]{"{land}", "{nation}"}, new String[]{land.getColorName(), nation.getColorName()});
            return TrustResult.SUCCESS_TRUSTED;
        }

        // Everyone online who may edit the invited land learns how to answer.
        for (LandPlayerBase member : land.getOnlineLandPlayers()) {
            if (land.canEdit(member)) {
                member.sendMessage("nations.trust.target", new String[]{"{nation}", "{land}", "{cmd_accept}", "{cmd_deny}"},
                        new String[]{nation.getColorName(), land.getColorName(), "nations accept " + nation.getCMDName(), "nations deny " + nation.getCMDName()});
            }
        }

        player.sendMessage("nations.trust.success", new String[]{"{land}", "{nation}"}, new String[]{land.getColorName(), nation.getColorName()});
        return TrustResult.SUCCESS_INVITED;
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        LandPlayerBase player = database.getSenderPlayer(sender);
        NationImpl nation = getNation(player, Flags.NATION_EDIT, null);

        if (nation == null) {
            return false;
        }

        ClaimedLand land;
        try {
            land = (ClaimedLand) parseArgument(sender, args, 0);
        } catch (InvalidInputException ignored) {
            return false;
        }

        if (!trust(nation, land, player).isSuccess()) {
            return false;
        }

        // The land is saved only once the nation is saved, like an accepted invite.
        nation.saveAndPublishToRedis().thenCompose(unused -> land.saveAndPublishToRedis());
        return true;
    }

    public enum TrustResult {
        FAILURE_ACCESS, FAILURE_ALREADY, FAILURE_TYPE, FAILURE_OTHER_NATION, FAILURE_CANCELLED, SUCCESS_INVITED, SUCCESS_TRUSTED;

        public boolean isSuccess() {
            return this == SUCCESS_INVITED || this == SUCCESS_TRUSTED;
        }
    }
}
