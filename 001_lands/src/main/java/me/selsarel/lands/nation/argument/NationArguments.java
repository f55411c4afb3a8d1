/*
 * Defines four shared command arguments that each pair a tab-complete source with a parse step
 * resolving a typed name to a nation or member land from the plugin database. Tab completion
 * narrows a candidate list by the typed input through CommandContext.filter. Each parse step wraps
 * its lookup in Objects.requireNonNull, so an unknown name throws NullPointerException instead of
 * passing null on to a command. The candidate sources differ: invites to the player's editable
 * land, every nation, or the lands the player is a member of.
 */
package me.selsarel.lands.nation.argument;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.framework.command.context.CommandContext;
import me.selsarel.lands.framework.command.context.argument.ClaimFlag;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NationArguments {

    /**
     * Builds a new list on each call from every nation in the database, using each holder's
     * command name, so suggestions follow nations added or removed since the last call.
     */
    public static List<String> getNationNames() {
        return Lands.getPlugin().getDatabase().getNations().stream().map(AbstractMemberHolder::getCMDName).collect(Collectors.toList());
    }


    /**
     * Suggests the senders of pending invites on the land the player can edit; a console sender or
     * a null result from findEditLand(false) both give null, meaning no suggestions.
     */
    public static ClaimFlag nationInviteArgument = new ClaimFlag("nation", "general.input.nation") {
        @Override
        public @Nullable List<String> tabComplete(@NotNull CommandContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            if (player == null) {
                return null;
            }

            ClaimedLand land = Lands.getPlugin().getDatabase().getLandPlayer(player).findEditLand(false);

            if (land != null) {
                return CommandContext.filter(input, land.getInvites().stream().map(invite -> invite.getSender().getCMDName()).collect(Collectors.toList()));
            }

            return null;
        }

        @Override
        public Object parse(@NotNull CommandContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            // The lookup ignores the invite list used for completion, so any existing nation name
            // parses here.
            return Objects.requireNonNull(Lands.getPlugin().getDatabase().getNation(input));
        }
    };


    public static ClaimFlag adminNationArgument = new ClaimFlag("nation", "general.input.nation") {
        @Override
        public @Nullable List<String> tabComplete(@NotNull CommandContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            if (player == null) {
                return null;
            }

            // Holders of the admin permission are offered every nation; anyone else only the names
            // of lands they belong to.
            if (player.hasPermission("nations.admin.nation_edit")) {
                return CommandContext.filter(input, getNationNames());
            } else {
                return CommandContext.filter(input, Lands.getPlugin().getDatabase().getLandPlayer(player).getMemberLandNames());
            }
        }

        @Override
        public Object parse(@NotNull CommandContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return Objects.requireNonNull(Lands.getPlugin().getDatabase().getNation(input));
        }
    };

    public static ClaimFlag allNationsArgument = new ClaimFlag("nation", "general.input.nation") {
        @Override
        public @Nullable List<String> tabComplete(@NotNull CommandContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            // Needs no player, so suggestions also work for console senders.
            return CommandContext.filter(input, getNationNames());
        }

        @Override
        public Object parse(@NotNull CommandContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return Objects.requireNonNull(Lands.getPlugin().getDatabase().getNation(input));
        }
    };

    /**
     * Uses the one-argument ClaimFlag constructor, unlike the three arguments above, which also
     * pass a message key.
     */
    public static ClaimFlag ownNationArgument = new ClaimFlag("nation") {
        @Override
        public @Nullable List<String> tabComplete(@NotNull CommandContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            if (player != null) {
                return CommandContext.filter(input, Lands.getPlugin().getDatabase().getLandPlayer(player).getMemberLandNames());
            }

            return null;
        }

        @Override
        public Object parse(@NotNull CommandContext context, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            // A player is required because the name is resolved only among that player's member
            // lands; a land the player does not belong to gives null, and requireNonNull then
            // throws.
            Objects.requireNonNull(player, "player can't be null for this argument");
            return Objects.requireNonNull(Lands.getPlugin().getDatabase().getLandPlayer(player).getMemberLandByName(input));
        }
    };
}
