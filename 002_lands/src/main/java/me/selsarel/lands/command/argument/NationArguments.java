/*
 * Supplies four reusable nation command arguments, each pairing tab completion with parsing of the
 * typed name into a nation object. Completion narrows a list of nation command names to the
 * partial input through ArgumentContext.filter, taking the names from the whole database, from the
 * invites held by the player's land, or from the player's own nations. Parsing resolves the final
 * string by name and throws NullPointerException through Objects.requireNonNull when nothing
 * matches, so an unknown name surfaces as an exception rather than as a null value.
 */
package me.selsarel.lands.command.argument;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import me.selsarel.lands.framework.command.base.ArgumentContext;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.Lands;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.impl.nation.NationImpl;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NationArguments {
    /**
     * Rebuilds the list on every call by streaming every stored nation, so completions follow
     * nations created or removed since the previous call.
     */
    public static List<String> getCommandNames() {
        return Lands.getPlugin().getDatabase().getNations().stream().map(NationImpl::getCMDName).collect(Collectors.toList());
    }

    /**
     * Argument for nations that sent an invite to the player's land.
     */
    public static CommandArgument inviteNationArg = new CommandArgument("nation", "general.input.nation") {

        @Override
        @Nullable
        public List<String> complete(@NotNull final ArgumentContext context, @Nullable final Player player, @NotNull final String[] args, final int index, @NotNull final String input) {
            if (player != null) {
                // getEditLandFor(false) selects the land the player is editing; when it yields
                // null the method falls through to return null and offers no suggestions.
                final ClaimedLand land = Lands.getPlugin().getDatabase().getLandPlayer(player).getEditLandFor(false);

                if (land != null) {
                    // Each invite's sender is cast to NationImpl to reach its command name, so
                    // this relies on every nation invite being sent by a NationImpl.
                    return ArgumentContext.filter(input, land.getNationInvites().stream().map(invite -> ((NationImpl) invite.getSender()).getCMDName()).collect(Collectors.toList()));
                }
            }

            return null;
        }

        @Override
        public Object parse(@NotNull final ArgumentContext context, @Nullable final Player player, @NotNull final String[] args, final int index, @NotNull final String input) {
            // The lookup covers all nations, not only those that sent an invite, so the invite
            // list shapes suggestions but not what parses.
            return Objects.requireNonNull(Lands.getPlugin().getDatabase().getNationByName(input));
        }
    };

    /**
     * Argument for all nations if the player may edit any nation, otherwise for the player's nations.
     */
    public static CommandArgument adminNationArg = new CommandArgument("nation", "general.input.nation") {

        @Override
        @Nullable
        public List<String> complete(@NotNull final ArgumentContext context, @Nullable final Player player, @NotNull final String[] args, final int index, @NotNull final String input) {
            if (player != null) {
                // Holders of nations.admin.nation_edit are offered every nation; everyone else
                // only the names their own land player returns.
                if (player.hasPermission("nations.admin.nation_edit")) {
                    return ArgumentContext.filter(input, getCommandNames());
                } else {
                    return ArgumentContext.filter(input, Lands.getPlugin().getDatabase().getLandPlayer(player).getNationCmdNames());
                }
            }

            // Console and other non-player senders get null, meaning no completion list.
            return null;
        }

        @Override
        public Object parse(@NotNull final ArgumentContext context, @Nullable final Player player, @NotNull final String[] args, final int index, @NotNull final String input) {
            return Objects.requireNonNull(Lands.getPlugin().getDatabase().getNationByName(input));
        }
    };

    /**
     * Argument for all nations.
     */
    public static CommandArgument allNationsArg = new CommandArgument("nation", "general.input.nation") {

        @Override
        @Nullable
        public List<String> complete(@NotNull final ArgumentContext context, @Nullable final Player player, @NotNull final String[] args, final int index, @NotNull final String input) {
            // Needs no player, so console senders receive suggestions as well.
            return ArgumentContext.filter(input, getCommandNames());
        }

        @Override
        public Object parse(@NotNull final ArgumentContext context, @Nullable final Player player, @NotNull final String[] args, final int index, @NotNull final String input) {
            return Objects.requireNonNull(Lands.getPlugin().getDatabase().getNationByName(input));
        }
    };

    /**
     * Argument for all nations of player.
     */
    public static CommandArgument ownNationArg = new CommandArgument("nation") {

        @Override
        @Nullable
        public List<String> complete(@NotNull final ArgumentContext context, @Nullable final Player player, @NotNull final String[] args, final int index, @NotNull final String input) {
            if (player != null) {
                return ArgumentContext.filter(input, Lands.getPlugin().getDatabase().getLandPlayer(player).getNationCmdNames());
            } else {
                return null;
            }
        }

        @Override
        public Object parse(@NotNull final ArgumentContext context, @Nullable final Player player, @NotNull final String[] args, final int index, @NotNull final String input) {
            // Unlike the other arguments, parsing depends on the sender: without a player it fails
            // at once with this message, and the name is then resolved only among that player's
            // nations, so another nation's name throws.
            Objects.requireNonNull(player, "player can't be null for this argument");
            return Objects.requireNonNull(Lands.getPlugin().getDatabase().getLandPlayer(player).getNationByName(input));
        }
    };
}
