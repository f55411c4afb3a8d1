/*
 * Shared command-argument definitions, each a static CommandArgument pairing a complete method
 * that builds candidate strings for tab completion with a parse method that turns the typed token
 * into a value from the plugin database, category config, flag registry, sorting task or name
 * cache. Candidates are usually handed to ArgumentContext.complete together with the typed input.
 * Most parse methods wrap their lookup in Objects.requireNonNull, so an unknown name throws
 * NullPointerException instead of yielding null. Several accept a sentinel token such as "*",
 * "all" or "here" that parses to null. SORTING reads the token just before it as a sorting context
 * id.
 */
package me.selsarel.lands.command.argument;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.command.base.ArgumentContext;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.core.cache.NameCache;
import me.selsarel.lands.command.base.LandArguments;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.command.war.WarRoleFlag;
import me.selsarel.lands.Lands;
import me.selsarel.lands.area.LandCategoryData;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.api.land.LandWorld;
import me.selsarel.lands.command.admin.AdminCommand;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.api.sorting.SortingContext;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.sorting.Sorting;
import me.selsarel.lands.framework.input.PlayerArgument;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class for holding command arguments for reuse.
 */
public class InputArguments {

    /**
     * Caps how many holder names listCommandNames offers, so completion lists stay bounded;
     * parsing is not limited by it.
     */
    public final static int MAX_COMMAND_NAMES = 100;

    /**
     * Takes the first MAX_COMMAND_NAMES holders in the order getHolders streams them and maps each
     * to its command name. With 250 holders only 100 names are suggested, but HOLDER and
     * LAND_HOLDER still resolve any of the 250 through getMemberHolder when typed in full.
     */
    public static List<String> listCommandNames() {
        return Lands.getPlugin().getDatabase().getHolders().stream().limit(MAX_COMMAND_NAMES).map(AbstractMemberHolder::getCMDName).collect(Collectors.toList());
    }

    /**
     * Land argument open to every land: completion lists all land names, and the second
     * constructor argument is the message key used for invalid input.
     */
    public static final CommandArgument LAND = new CommandArgument("land", "general.input.land") {

        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return ArgumentContext.complete(input, LandArguments.getLandNames());
        }

        @Override
        public Object parse(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            // A name with no matching land makes requireNonNull throw, so a parsed LAND value is
            // never null.
            return Objects.requireNonNull(Lands.getPlugin().getDatabase().getLandByName(input));
        }
    };

    /**
     * Same completion as LAND, but a lone "*" selects every land.
     */
    public static final CommandArgument LAND_OR_ALL = new CommandArgument("land", "general.input.land") {

        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, String input) {
            return ArgumentContext.complete(input, LandArguments.getLandNames());
        }

        @Override
        public Object parse(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            // The "*" check is an exact, case-sensitive match and comes before the lookup, so "*"
            // parses to null without querying the database; callers must read null as "all lands".
            return input.equals("*") ? null : Objects.requireNonNull(Lands.getPlugin().getDatabase().getLandByName(input));
        }
    };

    /**
     * Holder variant of LAND_OR_ALL: it completes from holder command names and parses through
     * getMemberHolder instead of the land lookup.
     */
    public static final CommandArgument LAND_HOLDER = new CommandArgument("land", "general.input.holder") {

        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return ArgumentContext.complete(input, listCommandNames());
        }

        @Override
        public Object parse(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            // As with LAND_OR_ALL, "*" yields null and any other token must name an existing
            // holder or requireNonNull throws.
            return input.equals("*") ? null : Objects.requireNonNull(Lands.getPlugin().getDatabase().getMemberHolder(input));
        }
    };


    /**
     * Land argument whose suggestions depend on the sender's permission, while parsing stays the
     * same global lookup as LAND.
     */
    public static final CommandArgument PLAYER_LAND = new CommandArgument("land", "general.input.land") {

        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, String input) {
            // Without a player there is no permission or land membership to consult, so no
            // suggestions are returned.
            if (player != null) {
                // Holders of lands.admin.land_edit see every land name; other players see only the
                // command names from their own land player record.
                if (player.hasPermission("lands.admin.land_edit")) {
                    return ArgumentContext.complete(input, LandArguments.getLandNames());
                } else {
                    return ArgumentContext.complete(input, Lands.getPlugin().getDatabase().getLandPlayer(player).getLandCmdNames());
                }
            }

            return null;
        }

        @Override
        public Object parse(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return Objects.requireNonNull(Lands.getPlugin().getDatabase().getLandByName(input));
        }
    };

    /**
     * Accepts either a land name or the word "here", which parses to null so the caller can pick
     * the land from the sender's position.
     */
    public static final CommandArgument LAND_OR_HERE = new CommandArgument("land_or_here", "general.input.land") {

        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            if (player != null) {
                List<String> land_names;
                if (player.hasPermission("lands.admin.land_edit")) {
                    land_names = LandArguments.getLandNames();
                } else {
                    land_names = Lands.getPlugin().getDatabase().getLandPlayer(player).getLandCmdNames();
                }

                // Appends "here" to whichever name list was chosen above so it is offered next to
                // the land names.
                land_names.add("here");

                return ArgumentContext.complete(input, land_names);
            }

            return null;
        }

        @Override
        public Object parse(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) throws InvalidInputException {
            // "here" is matched case-insensitively; any other token is delegated to
            // PLAYER_LAND.parse, so an unknown name throws the same NullPointerException.
            return input.equalsIgnoreCase("here") ? null : PLAYER_LAND.parse(ctx, player, args, index, input);
        }
    };

    /**
     * Completion offers only the sender's own lands; parsing does not check ownership and resolves
     * any land name.
     */
    public static final CommandArgument OWN_LAND = new CommandArgument("land", "general.input.land") {

        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, String input) {
            if (player != null) {
                return ArgumentContext.complete(input, Lands.getPlugin().getDatabase().getLandPlayer(player).getLandCmdNames());
            }

            return null;
        }

        @Override
        public Object parse(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return Objects.requireNonNull(Lands.getPlugin().getDatabase().getLandByName(input));
        }
    };

    /**
     * Uses the single-argument constructor, unlike the land arguments, which also pass a message
     * key.
     */
    public static final CommandArgument CATEGORY = new CommandArgument("category") {

        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, String input) {
            if (player != null) {
                // Category names come from the category config rather than the database, and are
                // suggested only when a player is typing.
                return ArgumentContext.complete(input, Lands.getPlugin().getCategoryConfig().getCategories().stream().map(LandCategoryData::getName).collect(Collectors.toList()));
            }

            return null;
        }

        @Override
        public Object parse(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            // An unknown category name throws through requireNonNull.
            return Objects.requireNonNull(Lands.getPlugin().getCategoryConfig().getCategory(input));
        }
    };

    /**
     * Passes null as the message key and overrides sendInvalid instead, so an unknown flag gets a
     * fixed red message naming the typed input.
     */
    public static final CommandArgument FLAG = new CommandArgument("flag", null) {

        @Override
        public void sendInvalid(@NotNull CommandSender sender, int index, String input, String value) {
            Messages.getMessages(sender).sendMessage(sender, ChatColor.RED + "There exists no such flag with the name " + input + ".");
        }

        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, String input) {
            // Suggestions come from the static AdminCommand.flagNames list.
            return ArgumentContext.complete(input, AdminCommand.flagNames);
        }

        @Override
        public Object parse(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            // Flags.get resolves the name; a miss throws through requireNonNull and leads to the
            // sendInvalid message above.
            return Objects.requireNonNull(Flags.get(input));
        }
    };


    /**
     * Flag argument that also accepts "all" for every flag, with the same completion list and
     * invalid-input message as FLAG.
     */
    public static final CommandArgument FLAG_OR_ALL = new CommandArgument("flag_or_all", null) {

        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, String input) {
            return ArgumentContext.complete(input, AdminCommand.flagNames);
        }

        @Override
        public void sendInvalid(@NotNull CommandSender sender, int index, String input, String value) {
            Messages.getMessages(sender).sendMessage(sender, ChatColor.RED + "There exists no such flag with the name " + input + ".");
        }

        @Override
        public Object parse(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            // "all" is compared case-insensitively, so "ALL" also yields null; other tokens must
            // name a registered flag.
            return input.equalsIgnoreCase("all") ? null : Objects.requireNonNull(Flags.get(input));
        }
    };

    /**
     * World argument: completion lists the names of the worlds known to the database, and parsing
     * goes through getWorldByName.
     */
    public static final CommandArgument WORLD = new CommandArgument("world", "general.input.world-disabled") {

        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, String input) {
            return ArgumentContext.complete(input, Lands.getPlugin().getDatabase().getWorlds().stream().map(LandWorld::getName).collect(Collectors.toList()));
        }

        @Override
        public Object parse(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            // A world name the database does not know throws through requireNonNull.
            return Objects.requireNonNull(Lands.getPlugin().getDatabase().getWorldByName(input));
        }
    };

    /**
     * Any member holder by command name; unlike LAND_HOLDER there is no "*" sentinel, so a parsed
     * value is never null.
     */
    public static final CommandArgument HOLDER = new CommandArgument("holder", "general.input.holder") {

        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return ArgumentContext.complete(input, listCommandNames());
        }

        @Override
        public Object parse(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            return Objects.requireNonNull(Lands.getPlugin().getDatabase().getMemberHolder(input));
        }
    };

    /**
     * Land argument for answering invites: suggestions are the command names of the lands that
     * have invited the sender.
     */
    public static final CommandArgument INVITED_LAND = new CommandArgument("land", "general.input.land") {

        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, String input) {
            if (player != null) {
                // Each invite is mapped through its land to that land's command name, so a player
                // with no invites gets an empty candidate list.
                return ArgumentContext.complete(input, Lands.getPlugin().getDatabase().getLandPlayer(player).getInvites().stream().map(invite -> invite.getLand().getCMDName()).collect(Collectors.toList()));
            }

            return null;
        }

        @Override
        public Object parse(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            // Parsing does not check that an invite exists; it resolves any land by name.
            return Objects.requireNonNull(Lands.getPlugin().getDatabase().getLandByName(input));
        }
    };

    /**
     * Area argument with no message key and no sendInvalid override.
     */
    public static final CommandArgument AREA = new CommandArgument("area", null) {

        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, String input) {
            if (player != null) {
                // Suggestions come from the land the player is currently editing; with no such
                // land, or no player, null is returned.
                ClaimedLand land = Lands.getPlugin().getDatabase().getLandPlayer(player).getEditLandFor(false);

                if (land != null) {
                    return ArgumentContext.complete(input, WarRoleFlag.getAreaNames(land));
                }
            }

            return null;
        }

        @Override
        public Object parse(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            // Parse always returns null, whatever the input.
            return null;
        }
    };

    /**
     * Sorting context id, resolved through the plugin's sorting task; SORTING reads the token
     * typed for this argument.
     */
    public static final CommandArgument CONTEXT = new CommandArgument("context", null) {

        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            // Candidates are the ids of every context the sorting task holds.
            return ArgumentContext.complete(input, Lands.getPlugin().getSortingTask().getContexts().stream().map(SortingContext::getId).collect(Collectors.toList()));
        }

        @Override
        public void sendInvalid(@NotNull CommandSender sender, int index, String input, String value) {
            Messages.getMessages(sender).sendMessage(sender, ChatColor.RED + "No sorting context with the id " + input + " found.");
        }

        @Override
        public Object parse(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            // An id the sorting task does not know throws through requireNonNull and triggers the
            // message above.
            return Objects.requireNonNull(Lands.getPlugin().getSortingTask().getContext(input));
        }
    };

    /**
     * Sorting mode within a context: both methods treat args[index - 1] as a context id, so this
     * argument only resolves when placed directly after a context id such as CONTEXT parses.
     */
    public static final CommandArgument SORTING = new CommandArgument("sorting", null) {

        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            // At index 0 there is no preceding token, so no context is looked up and no
            // suggestions are returned; the same happens when the preceding token is not a known
            // context id.
            SortingContext<?> context = index > 0 ? Lands.getPlugin().getSortingTask().getContext(args[index - 1]) : null;

            if (context != null) {
                return ArgumentContext.complete(input, context.getSortings().stream().map(Sorting::getId).collect(Collectors.toList()));
            }

            return null;
        }

        @Override
        public void sendInvalid(@NotNull CommandSender sender, int index, String input, String value) {
            Messages.getMessages(sender).sendMessage(sender, ChatColor.RED + "No sorting mode with the id " + input + " found.");
        }

        @Override
        public Object parse(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            // Example: for args ["lands", "top"] at index 1, "lands" is looked up as the context
            // and "top" as a sorting mode inside it.
            SortingContext context = index > 0 ? Lands.getPlugin().getSortingTask().getContext(args[index - 1]) : null;

            if (context != null) {
                return Objects.requireNonNull(context.getSortingModeById(input));
            }

            // A missing context throws the same exception type as a missing sorting mode, so both
            // reach the same invalid-input handling.
            throw new NullPointerException("Sorting context does not exist.");
        }
    };

    /**
     * Amount of money, or "all" for the whole balance.
     */
    public static final CommandArgument FUNDS = new CommandArgument("funds") {

        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            // "all" is the only suggestion, since any number is valid input.
            return ArgumentContext.complete(input, new String[]{"all"});
        }

        @Override
        public Object parse(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            // "all" in any case parses to null; anything else goes through Double.parseDouble, so
            // "12.5" becomes 12.5 and a non-numeric token such as "abc" throws
            // NumberFormatException.
            return input.equalsIgnoreCase("all") ? null : Double.parseDouble(input);
        }
    };

    /**
     * Player argument whose suggestions depend on the land the sender is editing.
     */
    public static final CommandArgument PLAYER = new CommandArgument("player", "general.input.player") {

        @Override
        public @Nullable List<String> complete(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            if (player != null) {
                // When the sender edits a land, suggestions are its trusted members, whose UUIDs
                // are turned into names through the name cache.
                ClaimedLand land = Lands.getPlugin().getDatabase().getLandPlayer(player).getEditLandFor(false);

                if (land != null) {
                    NameCache nameCache = LandsLogger.getInstance().getNameCache();
                    // NationCommandBase.complete is used here instead of ArgumentContext.complete,
                    // taking the list of trusted names.
                    return NationCommandBase.complete(input, land.getTrustedUUIDs().stream().map(nameCache::getName).collect(Collectors.toList()));
                }
            }

            // Reached when there is no player or no edited land; the player, possibly null, is
            // passed to ArgumentContext.complete.
            return ArgumentContext.complete(input, player);
        }

        @Override
        public Object parse(@NotNull ArgumentContext ctx, @Nullable Player player, @NotNull String[] args, int index, @NotNull String input) {
            // The input is resolved to a UUID through the name cache and kept with the typed name.
            // A name the cache cannot resolve throws NullPointerException.
            return new PlayerArgument(Objects.requireNonNull(LandsLogger.getInstance().getNameCache().getUUID(input, false)), input);
        }
    };
}
