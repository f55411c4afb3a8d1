/*
 * Builds the administrative command tree for lands: a root whose registerSubcommands nests
 * anonymous LandCommand instances for expiration cleanup, per-player actions, database migration,
 * per-land edits, world resets, chat spying, reloads, diagnostics, importing from other claim
 * plugins, leaderboard holograms and a control menu. Children of the "player" and "land" group
 * commands read their target from the parent's argument with getArgument, and read their own
 * values by index with parseArgument. The private getLand helper turns "*" into null, and each
 * per-land command then treats null as every land. Long work runs through CompletableFuture
 * callbacks, so those commands return before the work ends and report from the callbacks. The
 * constructor also fills the shared static flagNames array from the flag registry.
 */
package me.selsarel.lands.command.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.ChunkDeleteEvent;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.api.sorting.Sorting;
import me.selsarel.lands.command.base.CommandUtils;
import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.nation.argument.CommandArgumentType;
import me.selsarel.lands.command.land.MenuOpener;
import me.selsarel.lands.command.land.SetSpawnCommand;
import me.selsarel.lands.core.LandDatabase;
import me.selsarel.lands.core.database.MySQLLandDatabase;
import me.selsarel.lands.core.database.SQLiteLandDatabase;
import me.selsarel.lands.data.leaderboard.HologramLeaderboard;
import me.selsarel.lands.data.leaderboard.LeaderboardEntry;
import me.selsarel.lands.core.objects.flags.FlagRegistry;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.area.WorldChunkCache;
import me.selsarel.lands.core.objects.misc.BlockPosition;
import me.selsarel.lands.core.location.RenderFlag;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.command.map.MapRenderer;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.expiration.LandExpirationTask;
import me.selsarel.lands.expiration.ExpirationAction;
import me.selsarel.lands.sorting.LeaderboardContext;
import me.selsarel.lands.framework.FrameworkPlugin;
import me.selsarel.lands.framework.command.base.SubCommand;
import me.selsarel.lands.framework.command.base.arguments.ArgumentTypes;
import me.selsarel.lands.framework.command.base.arguments.CommandArgument;
import me.selsarel.lands.framework.command.defaults.DebugReloadCommand;
import me.selsarel.lands.framework.command.defaults.HelpCommand;
import me.selsarel.lands.utils.EconomyUtils;
import me.selsarel.lands.framework.messages.Messages2;
import me.selsarel.lands.player.PlayerInfo;
import me.selsarel.lands.framework.utils.ColorUtil;
import me.selsarel.lands.framework.utils.PermissionUtils;
import me.selsarel.lands.framework.utils.RecipeLoader;
import me.selsarel.lands.framework.utils.TimeUtil;
import me.selsarel.lands.importer.Importer;
import me.selsarel.lands.importer.ClaimChunkImporter;
import me.selsarel.lands.importer.FactionsImporter;
import me.selsarel.lands.importer.GriefDefenderImporter;
import me.selsarel.lands.importer.GriefPreventionImporter;
import me.selsarel.lands.importer.impl.RedProtectImporter;
import me.selsarel.lands.importer.ResidenceImporter;
import me.selsarel.lands.importer.TownyImporter;
import me.selsarel.lands.importer.WorldGuardImporter;
import me.selsarel.lands.integration.map.MapIntegration;
import me.selsarel.lands.listener.CustomItems.ItemType;
import me.selsarel.lands.listeners.LandsListener;
import me.selsarel.lands.menu.control.admin.overview.ControlMenuOverview;
import me.selsarel.lands.settings.roles.model.Role;
import me.selsarel.lands.utils.ItemBuilder;
import me.selsarel.lands.utils.PermissionCommands;
import me.selsarel.lands.utils.PlayerUtils;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Root of the admin command tree. It does no work of its own, and every action lives in the
 * anonymous subcommands that registerSubcommands builds. The constructor fills the static
 * flagNames array, and giveLimit, getLand and checkHologramSupport are private helpers used only
 * by those nested commands.
 */
public class AdminCommand extends LandCommand {

    /**
     * Tab-completion names in a fixed order: "all" at index 0, then every role flag, then every
     * natural flag. This array is rebuilt, and replaced for every user, each time an AdminCommand
     * is constructed.
     */
    public static String[] flagNames;

    /**
     * Flag names are read from the registry once, here, so flags registered after this point are
     * missing from flagNames.
     */
    public AdminCommand() {
        // Passes the command name and its permission node string to LandCommand. The flag-name
        // array below is filled only after this call returns.
        super("admin", "lands.admin.command", true);

        FlagRegistry flagRegistry = Lands.getPlugin().getFlagRegistry();
        // Role flags are fetched first because their names fill the slots right after "all". Both
        // collections are walked in their own iteration order, so that order decides the
        // suggestion order.
        Collection<RoleFlag> roles = flagRegistry.getRoleFlags();
        Collection<NaturalFlag> natural = flagRegistry.getNaturalFlags();

        // One extra slot for "all". Example: 3 role flags and 2 natural flags give a length of 6,
        // with indexes 1 to 3 for role flags and 4 to 5 for natural flags.
        AdminCommand.flagNames = new String[roles.size() + natural.size() + 1];
        AdminCommand.flagNames[0] = "all";

        // The counter starts at 1 so that the role loop does not overwrite "all" at index 0. One
        // counter is shared by both loops, so natural flags continue where role flags stop.
        int i = 1;

        for (RoleFlag flag : roles) {
            AdminCommand.flagNames[i++] = flag.getName();
        }

        // When this loop ends, i equals the array length. Example: 3 role flags and 2 natural
        // flags leave i at 6, with every slot from 0 to 5 filled.
        for (NaturalFlag flag : natural) {
            AdminCommand.flagNames[i++] = flag.getName();
        }
    }

    /**
     * The root returns false because it has no behaviour of its own. What a false result leads to
     * is left to the command framework.
     */
    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
        return false;
    }

    @Override
    protected void registerSubcommands() {
        // "give" is created before the command tree so it can be nested under "player". Its
        // subcommands are attached further down, after addSubcommands. Its children read the
        // target from the "player" argument of that parent.
        SubCommand give = (new LandCommand("give", true) {
            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                return false;
            }
        });

        // Children are handed to the root in the order written here. The list ends with
        // HelpCommand, and give gets its own children later in this method.
        addSubcommands(
                (new LandCommand("deleteinactive", true) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                        // A null task is how this command learns that expiration is turned off.
                        // The check below stops before any collection is queued.
                        LandExpirationTask landExpirationTask = Lands.getPlugin().getLandExpirationTask();

                        if (landExpirationTask == null) {
                            Messages2.getInstance().send(sender, ChatColor.RED + "Land and member expiration is disabled in config.yml.");
                            return false;
                        }

                        // This message is sent on the calling thread before collect3 starts, so
                        // the sender sees it even when collection later fails.
                        Messages2.getInstance().send(sender, "Looking for inactive players/lands according to your expiration settings in config.yml...");

                        // Collecting and executing run asynchronously. The command returns true at
                        // once, and all later messages reach the sender from the future callbacks.
                        landExpirationTask.collect3().thenAccept(result -> {
                            // An empty action list ends the callback after one message. execute is
                            // never reached, so no land or member is touched.
                            if (result.actions.isEmpty()) {
                                Messages2.getInstance().send(sender, ChatColor.GREEN + "No inactive players/lands found.");
                                return;
                            }

                            // A console sender is passed as null. Only a player sender is handed
                            // to execute.
                            result.execute(sender instanceof Player ? sender : null).thenRun(() -> {
                                // The counters start at zero on every run, and each known reason
                                // adds one to exactly one counter. Example: two DELETION actions
                                // and one MEMBER_UNTRUST action give deleted 2, demoted 0 and
                                // untrusted 1.
                                int deleted = 0;
                                int demoted = 0;
                                int untrusted = 0;

                                // The summary is counted from the action list after execute has
                                // finished, so it reports the planned actions by reason.
                                for (ExpirationAction action : result.actions) {
                                    switch (action.reason) {
                                        case DELETION -> ++deleted;
                                        case OWNER_DEMOTE -> ++demoted;
                                        case MEMBER_UNTRUST -> ++untrusted;
                                        // An unknown reason throws inside thenRun. The
                                        // exceptionally handler below then logs it, and no summary
                                        // is sent.
                                        default -> throw new IllegalStateException("Unhandled expiration action type: " + action.reason.toString());
                                    }
                                }

                                Messages2.getInstance().send(sender, "Complete. Deleted lands: " + deleted + " Demoted owners: " + demoted + " Untrusted members: " + untrusted);
                            }).exceptionally(e -> {
                                // This handler sees failures from the execute future and from the
                                // counting callback. It returns null, so those failures never
                                // reach the outer handler.
                                FrameworkPlugin.logError("Failed to print expiration results.", e);
                                return null;
                            });
                        }).exceptionally(e -> {
                            // Reached when collect3 fails or when the first callback throws before
                            // the inner chain is attached. Errors inside the inner chain are
                            // already handled by its own handler, so they are not logged twice.
                            FrameworkPlugin.logError("Failed to check for inactive players/lands.", e);
                            return null;
                        });

                        // true only means that the search was started. The result and any errors
                        // arrive later through the callbacks above.
                        return true;
                    }
                }),
                (new LandCommand("player", true) {
                    // The "player" group has no action. It exists to parse the PLAYER argument,
                    // which its children give, menu and delete then read by the name "player".
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                        return false;
                    }
                }.addArguments(new CommandArgument(ArgumentTypes.PLAYER))
                        .addSubcommands(
                                give,
                                new LandCommand("menu", false) {
                                    @Override
                                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                                        PlayerInfo info;

                                        try {
                                            // The target comes from the argument of the enclosing
                                            // "player" command, not from this command's own args.
                                            info = getArgument(sender, "player");
                                        } catch (InvalidInputException e) {
                                            // A failed lookup returns false before the cast and
                                            // the land lookup below, so no menu request is made.
                                            return false;
                                        }

                                        // The cast assumes only a player can reach this command.
                                        Player player = (Player) sender;
                                        // The sender's own land data is passed as the first
                                        // argument to MenuOpener.openMenu, and the target's UUID
                                        // as the second.
                                        PlayerLandData land = api.getLandPlayer(player);
                                        MenuOpener.openMenu(land, info.getUuid()).thenAccept(menu -> {
                                            // The menu is opened through the player's entity
                                            // scheduler, not inside the callback, because the
                                            // future may complete on another thread.
                                            FrameworkPlugin.getScheduler().runTaskAtEntity(player, menu::open, null);
                                        }).exceptionally(e -> {
                                            FrameworkPlugin.getPlugin();
                                            // Failures while building the menu are only logged.
                                            // The sender gets no chat message in that case.
                                            FrameworkPlugin.logError("Failed to open menu of another player", e);
                                            return null;
                                        });

                                        // Returns true as soon as the menu request is started, not
                                        // when the menu actually opens.
                                        return true;
                                    }
                                },
                                (new LandCommand("delete", true) {
                                    @Override
                                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                                        PlayerInfo info;

                                        try {
                                            info = getArgument(sender, "player");
                                        } catch (InvalidInputException ignored) {
                                            return false;
                                        }

                                        // Confirmation is checked only after the player argument
                                        // resolves, so an unknown player never reaches the prompt.
                                        if (!isConfirmed(sender, args)) {
                                            return false;
                                        }

                                        // The player is loaded asynchronously. Deletion and the
                                        // success message happen only once loading completes, and
                                        // failures only print a stack trace.
                                        api.loadPlayer(info.getUuid()).thenAccept(playerData -> {
                                            // delete runs inside the load callback, on whichever
                                            // thread completes the loading future.
                                            playerData.delete();
                                            Messages2.getInstance().send(sender, "Successfully deleted player " + info.getName() + ".");
                                        }).exceptionally(e -> {
                                            e.printStackTrace();
                                            return null;
                                        });

                                        // true means that the load was started. The success
                                        // message can arrive after this return.
                                        return true;
                                    }
                                }).addArguments(
                                        CommandArgument.CONFIRM
                                ))
                ), (new LandCommand("migratedb", true) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                        String mtype;

                        try {
                            // Argument 0 is the database type string. Argument 1 is the confirm
                            // argument, which is checked only after the dialect test.
                            mtype = parseArgument(sender, args, 0);
                        } catch (InvalidInputException e) {
                            return false;
                        }

                        LandDatabase handler;

                        // The type is normalized first, so any spelling that normalizes to
                        // "sqlite" or "mysql" is accepted. Anything else stops here with a
                        // message.
                        switch (ColorUtil.normalize(mtype)) {
                            case "sqlite" -> handler = new SQLiteLandDatabase();
                            case "mysql" -> handler = new MySQLLandDatabase();
                            default -> {
                                Messages2.getInstance().send(sender, ChatColor.RED + "You must specify on of these two database types: SQLite, MySQL");
                                return false;
                            }
                        }

                        // Migrating into the dialect already in use is refused before any
                        // confirmation is asked.
                        if (handler.getDialect() == Lands.getPlugin().getDatabase().getDialect()) {
                            Messages2.getInstance().send(sender, ChatColor.RED + "Can't migrate to " + handler.getDialect().toString() + ", because you're already using this database type.");
                            return false;
                        }

                        if (!isConfirmed(sender, args)) {
                            return false;
                        }

                        // Configuration is reloaded after confirmation and right before migrate is
                        // called, so the migration uses the current config.yml.
                        Lands.getPlugin().getConfiguration().reload();
                        // The active database's migrate is called with the new handler and the
                        // sender. The current database object is the one migrate is called on.
                        Lands.getPlugin().getDatabase().migrate(handler, sender);
                        return true;
                    }
                }).addArguments(
                        new CommandArgument(ArgumentTypes.STRING, "database") {
                            @Override
                            protected @Nullable List<String> complete(@NotNull SubCommand command, @Nullable Player player, @NotNull String value) {
                                // Suggests the lowercase forms only, filtered against what has
                                // been typed so far.
                                return SubCommand.filterCompletions(value, new String[]{"sqlite", "mysql"});
                            }
                        },
                        CommandArgument.CONFIRM
                ), new LandCommand("land", true) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                        // The "land" group has no action. It holds the land argument that getLand
                        // reads for every child below.
                        return false;
                    }
                }.addArguments(
                        new CommandArgument(ArgumentTypes.STRING, "land") {
                            @Override
                            protected List<String> complete(@NotNull SubCommand command, @Nullable Player player, @NotNull String value) {
                                List<String> suggestions = CommandUtils.getLandNames();
                                // getLandNames must return a mutable list, because "*" is appended
                                // here to offer the all-lands selection.
                                suggestions.add("*");
                                return SubCommand.filterCompletionList(value, suggestions);
                            }
                        }
                ).addSubcommands(
                        new LandCommand("menu", false) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                                ClaimedLand land;

                                try {
                                    // The menu passes asterisk as true, so "*" is treated as a
                                    // land name here and never selects all lands.
                                    land = getLand(this, sender, true);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                if (land == null) {
                                    return false;
                                }

                                PlayerLandData player = api.getLandPlayer((Player) sender);
                                // requireNonNull cannot throw here, because the null case already
                                // returned above. The same land player is passed as both of the
                                // first two arguments, with false last.
                                CommandUtils.openLandMenu(player, player, Objects.requireNonNull(land), false).open();
                                return true;
                            }
                        },
                        new LandCommand("addrole", true) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                                ClaimedLand land;

                                try {
                                    // A null land means "*" was given: the role is added to every
                                    // land below.
                                    land = getLand(this, sender, false);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                String name;

                                try {
                                    // Argument 0 is the role name. A missing or unparseable value
                                    // returns before any land is looked at further.
                                    name = parseArgument(sender, args, 0);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                // The role must exist in roles.yml. Arguments are validated only
                                // after this lookup succeeds.
                                Role role = Lands.getPlugin().getRolesConfig().getRole(name);

                                if (role == null) {
                                    Messages2.getInstance().send(sender, ChatColor.RED + "There is no custom role with the name " + name + " in " + "roles.yml.");
                                    return false;
                                }

                                // Both extra parameters are passed as null. A false result stops
                                // the command before any area receives the role.
                                if (!validateArguments(sender, args, null, null)) {
                                    return false;
                                }

                                if (land == null) {
                                    for (ClaimedLand land2 : api.ownershipStatus()) {
                                        // Roles are added per area, so every area of the land
                                        // receives the role.
                                        land2.getAreas().forEach(area -> area.addRole(role));
                                    }

                                    Messages2.getInstance().send(sender, "You successfully added the " + "role " + role.getColorName() + ChatColor.GRAY + " to all lands.");
                                } else {
                                    // A single land is handled the same way as each land in the
                                    // all-lands branch: the role is added to every one of its
                                    // areas.
                                    land.getAreas().forEach(area -> area.addRole(role));
                                    Messages2.getInstance().send(sender, "You successfully added the " + "role " + role.getColorName() + ChatColor.GRAY + " to the land " + land.getColorName() + ChatColor.GRAY + ".");
                                }

                                return true;
                            }
                        }.addArguments(
                                new CommandArgument(ArgumentTypes.STRING, "role") {
                                    @Override
                                    protected @Nullable List<String> complete(@NotNull SubCommand command, @Nullable Player player, @NotNull String value) {
                                        // Only roles of type NORMAL are suggested. Other role
                                        // types are still accepted if typed by hand.
                                        return SubCommand.filterCompletionList(value, Lands.getPlugin().getRolesConfig().getRoles().stream().
                                                filter(role -> role.getType() == RoleType.NORMAL).
                                                map(Role::getName).collect(Collectors.toList()));
                                    }
                                }, CommandArgument.CONFIRM
                        ),
                        new LandCommand("setflag", true) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                                ClaimedLand land;
                                try {
                                    land = getLand(this, sender, false);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                Flag flag;

                                try {
                                    // Argument 0 is the FLAG argument and argument 1 the BOOLEAN
                                    // argument registered below. Each is assigned to a variable of
                                    // the matching type.
                                    flag = parseArgument(sender, args, 0);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                Boolean value;

                                try {
                                    value = parseArgument(sender, args, 1);

                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                // Null land means "*": the flag is set on every land from
                                // ownershipStatus.
                                if (land == null) {
                                    for (ClaimedLand land2 : api.ownershipStatus()) {
                                        // Every land receives the same flag and value. No per-land
                                        // message is sent, only the single summary after the loop.
                                        land2.setFlag(flag, value);
                                    }

                                    Messages2.getInstance().send(sender, "Successfully set the state for flag " + flag.getName() + " to " + value + " in all lands.");
                                } else {
                                    land.setFlag(flag, value);
                                    Messages2.getInstance().send(sender, "Successfully set the state for flag " + flag.getName() + " to " + value + " in land " + land.getColorName() + ".");
                                }

                                return true;
                            }
                        }.addArguments(
                                new CommandArgument(CommandArgumentType.FLAG),
                                new CommandArgument(ArgumentTypes.BOOLEAN, "boolean")
                        ),
                        (new LandCommand("resetflag", true) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                                // Both values may be null here: a null land selects all lands, and
                                // a null flag (the argument is optional) resets every flag.
                                @Nullable ClaimedLand land;

                                try {
                                    land = getLand(this, sender, false);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                @Nullable Flag flag;

                                try {
                                    flag = parseArgument(sender, args, 0);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                // The reset runs off the calling thread. The command returns true
                                // before it finishes, and errors are only logged.
                                CompletableFuture.runAsync(() -> {
                                    // land and flag are assigned once, so the lambda can capture
                                    // them. The branch is chosen on the async thread.
                                    if (land == null) {
                                        // Iterates the database's land list, not ownershipStatus
                                        // as the other all-lands commands do.
                                        List<ClaimedLand> lands = Lands.getPlugin().getDatabase().getLands();

                                        for (ClaimedLand land2 : lands) {
                                            // In all-lands mode, admin lands keep their flags. A
                                            // single admin land named explicitly is still reset by
                                            // the branch below.
                                            if (land2.getLandType() == LandType.ADMIN) {
                                                continue;
                                            }

                                            // updateFlag receives the possibly-null flag
                                            // unchanged, so the same call covers resetting one
                                            // flag or all of them.
                                            land2.updateFlag(flag);
                                        }

                                        // Sent from the async thread after every non-admin land
                                        // has been processed. With no flag given, the text says
                                        // "all flags".
                                        Messages2.getInstance().send(sender, "Set " + (flag == null ? "all flags" : "the flag " + flag.getName()) + " to the default state in all lands.");
                                    } else {
                                        land.updateFlag(flag);
                                        Messages2.getInstance().send(sender, "Set " + (flag == null ? "all flags" : "the flag " + flag.getName()) + " to the default state in land " + land.getName() + ".");
                                    }
                                }).exceptionally(e -> {
                                    FrameworkPlugin.getPlugin();
                                    FrameworkPlugin.logError("Failed to reset flags", e);
                                    return null;
                                });

                                return true;
                            }
                        }).addArguments(
                                new CommandArgument(CommandArgumentType.OPTIONAL_FLAG)
                        ),
                        new LandCommand("syncPermissions", true) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                                // Limits come from permissions of owners who may be offline, so
                                // this is refused unless the permission plugin can read offline
                                // players.
                                if (!FrameworkPlugin.getPlugin().getPermissionPlugin().supportsOffline()) {
                                    Messages2.getInstance().send(sender, ChatColor.RED + "Offline permissions aren't supported for your current permissions plugin. " + ChatColor.GRAY + "Limits will be updated, once the land owner logs in again. " + "Offline permissions are supported for: LuckPerms");
                                    return false;
                                }

                                ClaimedLand land;

                                try {
                                    // The land lookup comes after the offline check, so an
                                    // unsupported permission plugin is reported even when the land
                                    // name is unknown.
                                    land = getLand(this, sender, false);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                if (land == null) {
                                    Messages2.getInstance().send(sender, "Synchronizing limitations for all lands in the background. This might take a while...");

                                    // Updates for all lands are started together. The success
                                    // message is sent only when every future has completed.
                                    CompletableFuture.allOf(api.ownershipStatus().stream().
                                            map(ClaimedLand::updateAllLimits).toArray(CompletableFuture[]::new)).thenRun(() -> {
                                        // allOf completes normally only if every updateAllLimits
                                        // future does. If any of them fails, this message is not
                                        // sent.
                                        Messages2.getInstance().send(sender, "Sucessfully synchronized max claims and members for all lands.");
                                    });
                                } else {
                                    Messages2.getInstance().send(sender, "Synchronizing limitations for land " + land.getColorName() + ChatColor.GRAY + "...");

                                    // The single-land path follows the same rule: the message
                                    // appears only after that land's update completes normally.
                                    land.updateAllLimits().thenRun(() -> Messages2.getInstance().
                                            send(sender, "Sucessfully synchronized limitations for land " + land.getColorName() + ChatColor.GRAY + "."));
                                }

                                return true;
                            }
                        },
                        new LandCommand("shield", true) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                                // The "shield" group has no action. Its children set and modify
                                // reuse the parent's land argument through getLand.
                                return false;
                            }
                        }.addSubcommands(
                                new LandCommand("set", true) {
                                    @Override
                                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                                        ClaimedLand land;
                                        try {
                                            land = getLand(this, sender, false);
                                        } catch (InvalidInputException e) {
                                            return false;
                                        }

                                        Long warshield;

                                        try {
                                            // Argument 0 is the LONG "number" argument. It is
                                            // stored as given and formatted with TimeUtil.format
                                            // for the reply.
                                            warshield = parseArgument(sender, args, 0);
                                        } catch (InvalidInputException e) {
                                            return false;
                                        }

                                        // Null land means "*". Setting affects every land and also
                                        // every nation.
                                        if (land == null) {
                                            for (ClaimedLand land2 : api.ownershipStatus()) {
                                                land2.setWarShield(warshield);
                                            }

                                            for (NationImpl nation : api.getNations()) {
                                                nation.setWarShield(warshield);
                                            }

                                            Messages2.getInstance().send(sender, ChatColor.GRAY + "You successfully set the warshield of all lands and nations to " + TimeUtil.format(null, warshield) + ".");
                                        } else {
                                            land.setWarShield(warshield);
                                            Messages2.getInstance().send(sender, ChatColor.GRAY + "You successfully set the warshield of land " + land.getColorName() + " to " + TimeUtil.format(null, warshield) + ".");
                                        }

                                        return true;
                                    }
                                }.addArguments(
                                        new CommandArgument(ArgumentTypes.LONG, "number")
                                ),
                                (new LandCommand("modify", true) {
                                    @Override
                                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                                        ClaimedLand land;
                                        try {
                                            land = getLand(this, sender, false);
                                        } catch (InvalidInputException e) {
                                            return false;
                                        }

                                        Long warshield;

                                        try {
                                            warshield = parseArgument(sender, args, 0);
                                        } catch (InvalidInputException e) {
                                            return false;
                                        }

                                        // Unlike "set", modifying with "*" changes only lands.
                                        // Nations keep their war shield.
                                        if (land == null) {
                                            for (ClaimedLand land2 : api.ownershipStatus()) {
                                                // Every land gets the same signed value through
                                                // addWarshield. Nations are not looped over in this
                                                // branch.
                                                land2.addWarshield(warshield);
                                            }

                                            // Only the sign character is chosen here. A negative
                                            // value gets "-", and zero or a positive value gets
                                            // "+". The rest of the text comes from TimeUtil.format
                                            // of the same value.
                                            Messages2.getInstance().send(sender, ChatColor.GRAY + "You successfully modified the warshield of all lands by " + (warshield < 0 ? "-" : "+") + TimeUtil.format(null, warshield) + ".");
                                        } else {
                                            land.addWarshield(warshield);
                                            Messages2.getInstance().send(sender, ChatColor.GRAY + "You successfully modified the warshield of land " + land.getColorName() + ChatColor.GRAY + " by " + (warshield < 0 ? "-" : "+") + TimeUtil.format(null, warshield) + ".");
                                        }

                                        return true;
                                    }
                                }).addArguments(new CommandArgument(ArgumentTypes.LONG, "number"))
                        ),
                        (new LandCommand("bank", true) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                                // The "bank" group has no action. Its set and modify children read
                                // the land from the grandparent's land argument.
                                return false;
                            }
                        }).addSubcommands(
                                new LandCommand("set", true) {
                                    @Override
                                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                                        ClaimedLand land;
                                        try {
                                            land = getLand(this, sender, false);
                                        } catch (InvalidInputException e) {
                                            return false;
                                        }

                                        Double amount;

                                        try {
                                            // Argument 0 is the DOUBLE "funds" argument. The boxed
                                            // Double is unboxed when it is passed on or compared.
                                            amount = parseArgument(sender, args, 0);
                                        } catch (InvalidInputException e) {
                                            return false;
                                        }

                                        // Null land means "*": every land's balance is overwritten
                                        // with the same amount.
                                        if (land == null) {
                                            for (ClaimedLand land2 : api.ownershipStatus()) {
                                                // Each land's balance is replaced, not added to.
                                                // Example: funds 100 leaves every land at 100
                                                // whatever it held before.
                                                land2.setBalance(amount);
                                            }

                                            Messages2.getInstance().send(sender, ChatColor.GRAY + "You successfully set the bank balance of all lands to " + EconomyUtils.format(amount) + ".");
                                        } else {
                                            land.setBalance(amount);
                                            Messages2.getInstance().send(sender, ChatColor.GRAY + "You successfully set the bank balance of land " + land.getColorName() + " to " + EconomyUtils.format(amount) + ".");
                                        }

                                        return true;
                                    }
                                }.addArguments(
                                        new CommandArgument(ArgumentTypes.DOUBLE, "funds")
                                ),
                                (new LandCommand("modify", true) {
                                    @Override
                                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                                        ClaimedLand land;
                                        try {
                                            land = getLand(this, sender, false);
                                        } catch (InvalidInputException e) {
                                            return false;
                                        }

                                        Double amount;

                                        try {
                                            amount = parseArgument(sender, args, 0);
                                        } catch (InvalidInputException e) {
                                            return false;
                                        }

                                        if (land == null) {
                                            for (ClaimedLand land2 : api.ownershipStatus()) {
                                                // modifyBalance gets the same signed amount for each
                                                // land. Example: -50 is passed as -50 to every land
                                                // in ownershipStatus.
                                                land2.modifyBalance(amount);
                                            }

                                            // Zero and positive amounts get a "+" prefix. Negative
                                            // amounts get no prefix here.
                                            Messages2.getInstance().send(sender, ChatColor.GRAY + "You successfully modified the " + "bank balance of all lands by " + (amount < 0 ? "" : "+") + EconomyUtils.format(amount) + ".");
                                        } else {
                                            land.modifyBalance(amount);
                                            Messages2.getInstance().send(sender, ChatColor.GRAY + "You successfully modified the bank balance of land " + land.getColorName() + ChatColor.GRAY + " by " + (amount < 0 ? "" : "+") + EconomyUtils.format(amount) + ".");
                                        }

                                        return true;
                                    }
                                }).addArguments(
                                        new CommandArgument(ArgumentTypes.DOUBLE, "funds")
                                )
                        )
                ), new LandCommand("resetworld", true) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                        ClaimedWorld world;

                        try {
                            // The world is parsed first and confirmation is asked second. Nothing
                            // is deleted until both pass.
                            world = parseArgument(sender, args, 0);
                        } catch (InvalidInputException e) {
                            return false;
                        }

                        if (!isConfirmed(sender, args)) {
                            return false;
                        }

                        // Before any claim is removed, api.resetLands is called with the version
                        // string from the plugin description.
                        api.resetLands(Lands.getPlugin().getDescription().getVersion());

                        Messages2.getInstance().send(sender, ChatColor.GRAY + "Deleting all claims and spawns in world " + world.getName() + ".");
                        // The console has no land player, so unclaiming and spawn removal get null
                        // as the actor.
                        PlayerLandData player = sender instanceof Player ? api.getLandPlayer((Player) sender) : null;

                        // Holds only the lands that lost claims in this world. Lands whose spawn
                        // alone is removed below are not added, so the webmap pass covers only
                        // unclaimed lands.
                        Collection<ClaimedLand> lands = new ArrayList<>();

                        // Only lands with a container in this world are unclaimed. Those lands are
                        // collected for the webmap update below.
                        api.ownershipStatus().forEach(land -> {
                            LandContainer data = land.getContainerAt(world.world);

                            if (data != null) {
                                // Chunks are unclaimed with ADMIN as the delete reason, the
                                // DEFAULT unclaim type and a final true. The actor is null for a
                                // console sender.
                                data.unclaimChunks(player, DeleteReason.ADMIN, ChunkDeleteEvent.UnclaimType.DEFAULT, true);
                                lands.add(land);
                            }
                        });

                        // Spawns are checked across every stored land, including lands that had no
                        // claims in this world.
                        List<ClaimedLand> claimed = Lands.getPlugin().getDatabase().getLands();

                        for (ClaimedLand land : claimed) {
                            Location spawn = land.getSpawn();

                            if (spawn != null) {
                                // Objects.equals tolerates a spawn whose world is null.
                                if (Objects.equals(spawn.getWorld(), world.world)) {
                                    // Removes the spawn with the same actor as the unclaiming
                                    // above, null for the console, and true as the last argument.
                                    SetSpawnCommand.removeSpawn(land, player, true);
                                }
                            }
                        }

                        // The integration list is read directly from the plugin. The lambda below
                        // walks this same collection later, on another thread.
                        Collection<MapIntegration> integrations = Lands.getPlugin().integrationList;

                        // Webmap markers are refreshed asynchronously, and only when map
                        // integrations exist. The final success message does not wait for that
                        // refresh.
                        if (!integrations.isEmpty()) {
                            CompletableFuture.runAsync(() -> {
                                // Every integration updates every collected land. Example: 2
                                // integrations and 3 lands give 6 updateLand calls.
                                for (MapIntegration integration : integrations) {
                                    for (ClaimedLand land : lands) {
                                        integration.updateLand(land);
                                    }
                                }
                            }).exceptionally(e -> {
                                FrameworkPlugin.getPlugin();
                                FrameworkPlugin.logError("Failed to remove claim markers from your webmap for world '" + world.getName() + "'.", e);
                                return null;
                            });
                        }

                        // This success message is sent right after the unclaim and spawn loops,
                        // while any webmap refresh may still be running.
                        Messages2.getInstance().send(sender, ChatColor.GRAY + "You successfully deleted all claims and land spawns in world " + world.getName() + ".");
                        return true;
                    }
                }.addArguments(
                        new CommandArgument(CommandArgumentType.WORLD)
                ).addArguments(CommandArgument.CONFIRM), new LandCommand("dismiss", true) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                        // Empties the registry's note collection in place. No confirmation is
                        // asked, and all notes go at once.
                        Lands.getPlugin().getFlagRegistry().getNotes().clear();
                        Messages2.getInstance().send(sender, "You dismissed all notes.");
                        return true;
                    }
                }, new LandCommand("chatspy", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                        Player player = ((Player) sender);
                        // The sender's land data holds the chats being listened to. Every branch
                        // below adds holders to it or removes them.
                        PlayerLandData land = api.getLandPlayer(player);

                        // Running chatspy with no argument clears every chat this player listens
                        // to.
                        if (args.length == 0) {
                            // With no argument, parseArgument is never reached, so "*" handling
                            // and toggling apply only when an argument is given.
                            land.clearListeners();
                            Messages2.getInstance().send(sender, ChatColor.GRAY + "You successfully disabled chatspy " + "for all selected lands and nations. To listen to a land or nation chat, execute: " + "/lands admin " + "chatspy <land | nation | * = all>");
                            return true;
                        }

                        AbstractMemberHolder holder;

                        try {
                            holder = parseArgument(sender, args, 0);
                        } catch (InvalidInputException e) {
                            return false;
                        }

                        // A named land or nation toggles listening. A null holder comes from "*"
                        // and always adds every land and nation, never removing any.
                        if (holder != null) {
                            // The toggle direction is decided by asking the holder whether this
                            // land player is already one of its inbox viewers.
                            if (holder.isInboxViewer(land)) {
                                land.removeListener(holder);
                                Messages2.getInstance().send(sender, ChatColor.GRAY + "Successfully disabled chat spy for " + holder.getWarName() + ChatColor.GRAY + ".");
                            } else {
                                land.addListener(holder);
                                // The message fills the online ratio from two holder counts, the
                                // first from getMemberCount and the second from getMembersAmount.
                                Messages2.getInstance().send(sender, ChatColor.GRAY + "You're now listening to the chat of " + holder.getWarName() + ChatColor.GRAY + ". There are " + holder.getMemberCount() + "/" + holder.getMembersAmount() + " " + "players online.");
                            }
                        } else {
                            // Lands come from ownershipStatus and nations from getNations.
                            // addListener is called for each of them, including any the player
                            // already listens to.
                            for (ClaimedLand land1 : api.ownershipStatus()) {
                                land.addListener(land1);
                            }

                            for (NationImpl nation : api.getNations()) {
                                land.addListener(nation);
                            }

                            Messages2.getInstance().send(sender, ChatColor.GRAY + "You're now listening to the chat of all lands and nations.");
                        }

                        return true;
                    }
                }.addArguments(new CommandArgument(CommandArgumentType.LAND_OR_NATION).setRequired(false)),
                new DebugReloadCommand() {
                    @Override
                    protected void reload() {
                        // The roles and levels configs reload before the listeners do, so any
                        // listener that reads them during its reload sees the new values.
                        Lands.getPlugin().getRolesConfig().reload();
                        Lands.getPlugin().getLevelsConfig().reload();

                        // Each listener reloads in its own try block, so one failure is logged and
                        // the remaining listeners and MapRenderer.load still run.
                        LandsListener.getListeners().forEach(listener -> {
                            try {
                                listener.reload();
                            } catch (Throwable e) {
                                FrameworkPlugin.logError("Failed to reload listener.", e);
                            }
                        });

                        // MapRenderer.load runs last, after every listener has been tried, whether
                        // or not some of them failed.
                        MapRenderer.load();
                    }
                }, new LandCommand("debug", true) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                        // The world collection is read once and used both for the count line and
                        // for the per-world loop.
                        Collection<ClaimedWorld> worlds = api.getWorldDatas();

                        sender.sendMessage("§7§l§m━━§e§l<<<<§7§l§m━ §6§lLands Debug §7§l§m━§e§l>>>>§7§l§m━━");
                        sender.sendMessage("§7Worlds:§a " + worlds.size());
                        // The land count comes from the database, not from ownershipStatus.
                        sender.sendMessage("§7Lands:§a " + Lands.getPlugin().getDatabase().getLandCount());

                        for (ClaimedWorld world : worlds) {
                            sender.sendMessage("");
                            sender.sendMessage("§7World: §a" + world.getName() + "§7:");

                            // chunks restarts at zero for each world, so the numbers are per
                            // world. Example: caches of size 10 and 5 print Regions: 2 and Chunks:
                            // 15.
                            int chunks = 0;

                            // The region count is the number of chunk caches in the world. The
                            // chunk count is the sum of their sizes.
                            for (WorldChunkCache cache : world.getChunkCaches()) {
                                chunks += cache.size();
                            }

                            sender.sendMessage("§8- §7Regions: §a" + world.getChunkCaches().size());
                            sender.sendMessage("§8- §7Chunks: §a" + chunks);

                        }

                        sender.sendMessage("§7§l§m━━§e§l<<<<§7§l§m━ §6§lLands Debug §7§l§m━§e§l>>>>§7§l§m━━");
                        return true;
                    }
                }, new HookedPluginsCommand(),
                new LandCommand("import", true) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                        String plugin;

                        try {
                            // Argument 0 names the source plugin. The chain below matches it
                            // against eight fixed names.
                            plugin = parseArgument(sender, args, 0);
                        } catch (InvalidInputException ignored) {
                            return false;
                        }

                        // importer starts as null. Each matching branch either returns early on a
                        // missing plugin or assigns it.
                        Importer importer = null;
                        Plugin p;

                        // Each importer requires its source plugin to be both present and enabled.
                        // The lookup name is case-sensitive, while the typed argument is not.
                        if (plugin.equalsIgnoreCase("towny")) {
                            // The assignment inside the condition keeps the looked-up plugin in p,
                            // so the importer receives that same instance.
                            if ((p = Bukkit.getPluginManager().getPlugin("Towny")) == null || !p.isEnabled()) {
                                Messages2.getInstance().send(sender, "§cPlugin " + plugin + " §cisn't enabled. " + "§7You need to enable it first.");
                                return false;
                            }

                            importer = new TownyImporter(p);
                        } else if (plugin.equalsIgnoreCase("worldguard")) {
                            if ((p = Bukkit.getPluginManager().getPlugin("WorldGuard")) == null || !p.isEnabled()) {
                                Messages2.getInstance().send(sender, "§cPlugin " + plugin + " §cisn't enabled. " + "§7You need to enable it first.");
                                return false;
                            }

                            importer = new WorldGuardImporter(p);
                        } else if (plugin.equalsIgnoreCase("griefprevention")) {
                            if ((p = Bukkit.getPluginManager().getPlugin("GriefPrevention")) == null || !p.isEnabled()) {
                                Messages2.getInstance().send(sender, "§cPlugin " + plugin + " §cisn't enabled. " + "§7You need to enable it first.");
                                return false;
                            }

                            importer = new GriefPreventionImporter(p);
                        } else if (plugin.equalsIgnoreCase("residence")) {
                            if ((p = Bukkit.getPluginManager().getPlugin("Residence")) == null || !p.isEnabled()) {
                                Messages2.getInstance().send(sender, "§cPlugin " + plugin + " §cisn't enabled. " + "§7You need to enable it first.");
                                return false;
                            }

                            importer = new ResidenceImporter(p);
                        } else if (plugin.equalsIgnoreCase("claimchunk")) {
                            if ((p = Bukkit.getPluginManager().getPlugin("ClaimChunk")) == null || !p.isEnabled()) {
                                Messages2.getInstance().send(sender, "§cPlugin " + plugin + " §cisn't enabled. " + "§7You need to enable it first.");
                                return false;
                            }

                            importer = new ClaimChunkImporter(p);
                        } else if (plugin.equalsIgnoreCase("griefdefender")) {
                            if ((p = Bukkit.getPluginManager().getPlugin("GriefDefender")) == null || !p.isEnabled()) {
                                Messages2.getInstance().send(sender, "§cPlugin " + plugin + " §cisn't enabled. " + "§7You need to enable it first.");
                                return false;
                            }

                            importer = new GriefDefenderImporter(p);
                        } else if (plugin.equalsIgnoreCase("redprotect")) {
                            if ((p = Bukkit.getPluginManager().getPlugin("RedProtect")) == null || !p.isEnabled()) {
                                Messages2.getInstance().send(sender, "§cPlugin " + plugin + " §cisn't enabled. " + "§7You need to enable it first.");
                                return false;
                            }

                            importer = new RedProtectImporter(p);
                        } else if (plugin.equalsIgnoreCase("factions")) {
                            // FactionsUUID is preferred. Factions is tried only when FactionsUUID
                            // is not installed at all.
                            if ((p = Bukkit.getPluginManager().getPlugin("FactionsUUID")) == null) {
                                p = Bukkit.getPluginManager().getPlugin("Factions");
                            }

                            // Because of that fallback, an installed but disabled FactionsUUID
                            // stops the command here, even if Factions is enabled.
                            if (p == null || !p.isEnabled()) {
                                Messages2.getInstance().send(sender, "§cPlugin Factions/FactionsUUID §cisn't enabled. " + "§7You need to enable it first.");
                                return false;
                            }

                            importer = new FactionsImporter(p);
                        }

                        // An argument that matches none of the names above leaves importer null.
                        if (importer == null) {
                            Messages2.getInstance().send(sender, "§cThis lands isn't supported to for import. §7Please contact support via Pm" + " or Discord.");
                            return false;
                        }

                        // Logged before prepare, so this line appears even when preparation then
                        // fails.
                        importer.log("Testing data import.");

                        // prepare runs before any backup or data change. NoClassDefFoundError and
                        // NoSuchMethodError are Errors, not Exceptions, so they are listed
                        // separately. They are reported as a version mismatch with the source
                        // plugin.
                        try {
                            importer.prepare();
                        } catch (NoClassDefFoundError | NoSuchMethodError | Exception e) {
                            // The multi-catch binds e to a common supertype, so instanceof picks
                            // between the version-mismatch message and the generic error message.
                            if (e instanceof NoClassDefFoundError || e instanceof NoSuchMethodError) {
                                Messages2.getInstance().send(sender, "§cSeems like you're not using the latest version of§e " + plugin + "§c. §7Please verify that you're using latest. If so, please contact support via Pm or Discord.");
                            } else {
                                Messages2.getInstance().send(sender, "§cAn unexpected error occured while trying to import data from§e " + plugin + "§c. §7Please contact support via Pm or Discord.");
                            }

                            return false;
                        }

                        FrameworkPlugin.getPlugin();
                        // Logged only after prepare returns without throwing, and before the
                        // backup is taken.
                        FrameworkPlugin.logInfo("Seems to work fine. Starting now.");
                        String name = importer.getPluginName();

                        Messages2.getInstance().sendHeader(sender, "§7§lStarting import:", "§b" + name);
                        // The backup is taken before importData starts, so it holds the state from
                        // before the import.
                        importer.createBackup(api);


                        // importData returns a future, and only its normal completion is handled
                        // here. The success log and message appear only when the import finishes
                        // without error.
                        importer.importData(api, Lands.getPlugin().getLogger()).thenRun(() -> {
                            FrameworkPlugin.getPlugin();
                            FrameworkPlugin.logInfo("Successfully completed data import from " + name + ".");

                            // Console senders already see the log line, so only a player gets a
                            // chat message.
                            if (sender instanceof Player) {
                                Messages2.getInstance().send(sender, "§7Successful completed data import from§b " + name + "§7.");
                            }
                        });

                        // Returns true as soon as the backup is taken and importData has been
                        // started, before the import itself completes.
                        return true;
                    }
                }.addArguments(
                        new CommandArgument(ArgumentTypes.STRING, "plugin") {
                            @Override
                            protected @Nullable List<String> complete(@NotNull SubCommand command, @Nullable Player player, @NotNull String value) {
                                // Eight names are suggested, one for each branch of the import
                                // chain above.
                                return SubCommand.filterCompletions(value, new String[]{"towny", "worldguard", "griefprevention", "griefdefender", "residence", "claimchunk", "redprotect", "factions"});
                            }
                        }
                ), new LandCommand("hologram", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                        // The "hologram" group has no action. create, list and delete below do the
                        // work.
                        return false;
                    }
                }.addSubcommands(
                        (new LandCommand("create", false) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                                // Hologram commands stop here when the framework has no hologram
                                // API.
                                if (!checkHologramSupport(sender)) {
                                    return false;
                                }

                                // host receives argument 0, and sorting receives argument 1 below.
                                // Both must parse before the hologram is built.
                                LeaderboardContext host;

                                try {
                                    host = parseArgument(sender, args, 0);
                                } catch (InvalidInputException ignored) {
                                    return false;
                                }

                                Sorting sorting;

                                try {
                                    sorting = parseArgument(sender, args, 1);
                                } catch (InvalidInputException ignored) {
                                    return false;
                                }

                                // The hologram is placed at the player's current location, with
                                // argument 0 as the context and argument 1 as the sorting.
                                new HologramLeaderboard(host, sorting, ((Player) sender).getLocation()).update();
                                Messages2.getInstance().send(sender, "You successfully created a leaderboard hologram with the context " + host.getId() + " and sorting mode " + sorting.getId() + ".");
                                return true;
                            }
                        }).addArguments(
                                new CommandArgument(CommandArgumentType.CONTEXT),
                                new CommandArgument(CommandArgumentType.SORTING)
                        ), new LandCommand("list", true) {

                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                                // Only placements of type HOLOGRAM are listed. Other leaderboard
                                // placements are skipped.
                                Collection<LeaderboardEntry> holograms = Lands.getPlugin().getSortingTask().getPlacements().stream().filter(entry -> entry.getType() == LeaderboardEntry.LeaderboardType.HOLOGRAM).collect(Collectors.toList());

                                // An empty result sends a red message and returns false, the same
                                // as a failed command.
                                if (holograms.isEmpty()) {
                                    Messages2.getInstance().send(sender, "§cThere aren't any holograms set.");
                                    return false;
                                }

                                Messages2.getInstance().send(sender, "§7Created hologram leaderboards:");

                                for (LeaderboardEntry entry : holograms) {
                                    BlockPosition position = entry.getLocation();
                                    // Each line prints the world name and block coordinates joined
                                    // by semicolons. Example: a world named "world" at 10, 64, -20
                                    // prints world;10;64;-20.
                                    sender.sendMessage("§8- §7Context: " + entry.getHost().getId() + " Sorting: " + entry.getSorting().getId() + " Coordinates: " + position.getWorldName() + ";" + position.getBlockX() + ";" + position.getBlockY() + ";" + position.getBlockZ());
                                }

                                return true;
                            }
                        }, new LandCommand("delete", false) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                                Player player = (Player) sender;
                                // Finds a hologram near the player's location. If none is close
                                // enough, nothing is removed.
                                HologramLeaderboard hologram = Lands.getPlugin().getSortingTask().getHologramAt(player.getLocation());

                                if (hologram == null) {
                                    Messages2.getInstance().send(sender, ChatColor.RED + "Couldn't find a leaderboard hologram near you. " + ChatColor.GRAY + "Please move closer to the leaderboard.");
                                    return false;
                                }

                                // Only the one hologram returned by getHologramAt is removed, even
                                // if several are nearby.
                                hologram.remove();
                                Messages2.getInstance().send(sender, ChatColor.GRAY + "You successfully deleted the nearby leaderboard hologram.");
                                return true;
                            }
                        }
                ), new LandCommand("menu", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                        // The sender's land player is passed as both arguments of
                        // ControlMenuOverview, and the menu is opened right away.
                        PlayerLandData player = api.getLandPlayer((Player) sender);
                        new ControlMenuOverview(player, player).open();
                        return true;
                    }
                },
                new HelpCommand()
        );

        // These item commands are attached to give after give is already nested under "player".
        // The tree is built by reference, so they still appear there.
        give.addSubcommands(
                new LandCommand("claimblock", true) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                        PlayerInfo player;

                        try {
                            // The target comes from the "player" argument two levels up, not from
                            // this command's own arguments.
                            player = getArgument(sender, "player");
                        } catch (InvalidInputException ignored) {
                            return false;
                        }

                        // Items can only be given to an online player. Otherwise the sender is
                        // notified and the command stops.
                        Player target = PlayerUtils.getOnlineOrNotify(sender, player.getUuid());

                        if (target == null) {
                            return false;
                        }

                        Integer amount;

                        try {
                            // Argument 0 is the amount and argument 1 the optional silent flag, in
                            // the order in which they are registered below.
                            amount = parseArgument(sender, args, 0);
                        } catch (InvalidInputException ignored) {
                            return false;
                        }

                        @Nullable Boolean silent;

                        try {
                            silent = parseArgument(sender, args, 1);
                        } catch (InvalidInputException ignored) {
                            return false;
                        }

                        UUID uuid = target.getUniqueId();
                        // The claim block is bound to the receiving player's UUID.
                        ItemStack block = ItemBuilder.createOwnedItem(ItemType.CLAIM_BLOCK, uuid);
                        PlayerInventory inv = target.getInventory();

                        // A true result sends the "dropped" message and a false one the "success"
                        // message. In both cases the sender gets the same confirmation.
                        if (RecipeLoader.giveItems(inv, block, amount)) {
                            // An omitted silent argument is null and counts as not silent.
                            if (silent == null || !silent) {
                                api.getPlayerContext(target).sendMessageKey("claimblock.dropped");
                            }
                        } else if (silent == null || !silent) {
                            // The {blocks} placeholder is replaced with the amount as text.
                            // Example: amount 16 is sent as "16".
                            api.getPlayerContext(target).sendMessage("claimblock.success", new String[]{"{blocks}"}, new String[]{String.valueOf(amount)});
                        }

                        // silent affects only the target's message. The sender's confirmation is
                        // sent either way.
                        Messages2.getInstance().send(sender, "§7You successfully gave§b " + amount + " §7claimblock(s) " + "to player§b " + target.getName() + "§7.");
                        return true;
                    }
                }.addArguments(new CommandArgument(ArgumentTypes.INTEGER, "amount"))
                        .addArguments(
                                new CommandArgument(ArgumentTypes.BOOLEAN, "silent").setRequired(false)
                        ),
                new LandCommand("camp", true) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                        PlayerInfo player;

                        try {
                            player = getArgument(sender, "player");
                        } catch (InvalidInputException ignored) {
                            return false;
                        }

                        // Same online check as claimblock. An offline target stops the command
                        // before any argument of this command is parsed.
                        Player target = PlayerUtils.getOnlineOrNotify(sender, player.getUuid());

                        if (target == null) {
                            return false;
                        }

                        Integer radius;

                        try {
                            radius = parseArgument(sender, args, 0);
                        } catch (InvalidInputException ignored) {
                            return false;
                        }

                        // The radius is capped at RenderFlag.VIEW_DISTANCE before the amount is
                        // parsed. Argument 0 is the radius, 1 the amount and 2 silent.
                        if (radius > RenderFlag.VIEW_DISTANCE) {
                            // Example: with a view distance of 10, a radius of 11 is refused here,
                            // while 10 passes and the amount is then parsed.
                            Messages2.getInstance().send(sender, ChatColor.RED + "The radius can't be larger than your servers view distance" + " (" + RenderFlag.VIEW_DISTANCE + ").");
                            return false;
                        }

                        Integer amount;

                        try {
                            amount = parseArgument(sender, args, 1);
                        } catch (InvalidInputException ignored) {
                            return false;
                        }

                        @Nullable Boolean silent;

                        try {
                            silent = parseArgument(sender, args, 2);
                        } catch (InvalidInputException ignored) {
                            return false;
                        }

                        // The camp item carries both the owner UUID and the chosen radius.
                        ItemStack block = ItemBuilder.createCampItem(target.getUniqueId(), radius);
                        PlayerInventory inv = target.getInventory();

                        // The giveItems result picks between camp.dropped and camp.success, the
                        // same way as for claim blocks.
                        if (RecipeLoader.giveItems(inv, block, amount)) {
                            if (silent == null || !silent) {
                                api.getPlayerContext(target).sendMessageKey("camp.dropped");
                            }
                        } else if (silent == null || !silent) {
                            // {blocks} is filled with the number of camp items given, not with the
                            // radius.
                            api.getPlayerContext(target).sendMessage("camp.success",
                                    new String[]{"{blocks}"}, new String[]{String.valueOf(amount)}
                            );
                        }

                        Messages2.getInstance().send(sender,
                                "§7You successfully gave§b " + amount + " §7camp(s) " +
                                        "to player§b " + target.getName() + "§7."
                        );

                        return true;
                    }
                }.addArguments(
                        new CommandArgument(ArgumentTypes.INTEGER, "radius"),
                        new CommandArgument(ArgumentTypes.INTEGER, "amount"),
                        new CommandArgument(ArgumentTypes.BOOLEAN, "silent").setRequired(false)
                ),
                new LandCommand("captureflag", true) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                        PlayerInfo player;

                        try {
                            player = getArgument(sender, "player");
                        } catch (InvalidInputException ignored) {
                            return false;
                        }

                        // Capture flags also need an online target, even though the item itself is
                        // created without an owner UUID.
                        Player target = PlayerUtils.getOnlineOrNotify(sender, player.getUuid());

                        if (target == null) {
                            return false;
                        }

                        Integer amount;

                        try {
                            amount = parseArgument(sender, args, 0);
                        } catch (InvalidInputException ignored) {
                            return false;
                        }

                        @Nullable Boolean silent;

                        try {
                            silent = parseArgument(sender, args, 1);
                        } catch (InvalidInputException ignored) {
                            return false;
                        }

                        // Unlike claim blocks, capture flags are created with no owner UUID.
                        ItemStack block = ItemBuilder.createOwnedItem(ItemType.CAPTURE_FLAG, null);
                        PlayerInventory inv = target.getInventory();

                        // The message keys use the "capture" prefix. The choice between dropped
                        // and success follows the same rule as for the other items.
                        if (RecipeLoader.giveItems(inv, block, amount)) {
                            if (silent == null || !silent) {
                                api.getPlayerContext(target).sendMessageKey("capture.dropped");
                            }
                        } else if (silent == null || !silent) {
                            api.getPlayerContext(target).sendMessage("capture.success", new String[]{"{blocks}"}, new String[]{String.valueOf(amount)});
                        }

                        // The sender's confirmation is sent whether or not silent was set, like
                        // the other give commands.
                        Messages2.getInstance().send(sender, "§7You successfully gave§b " + amount + " §7capture " + "block(s) to player§b " + target.getName() + "§7.");
                        return true;
                    }
                }.addArguments(
                        new CommandArgument(ArgumentTypes.INTEGER, "amount"),
                        new CommandArgument(ArgumentTypes.BOOLEAN, "silent").setRequired(false)
                )
        );

        // The "permission" group has no action. It only groups the per-limit commands added in the
        // loop below.
        SubCommand permission = new LandCommand("permission", true) {
            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                return false;
            }
        };

        // Attached to give, so each limit command is reached through player, then give, then
        // permission.
        give.addSubcommands(permission);

        // Registers one give-permission subcommand per limit type. The command name swaps dots for
        // dashes, so "chunks.support" becomes "chunks-support". The dotted type itself is passed
        // on, so the permission node keeps the dot.
        for (String type : new String[]{"chunks", "chunks.support", "ownlands", "lands", "members", "parts"}) {
            // Six subcommands are added, one for each entry of the array, all with the same
            // INTEGER "amount" argument.
            permission.addSubcommands(
                    new LandCommand(type.replace(".", "-"), true) {
                        @Override
                        public boolean execute(@NotNull CommandSender sender, @NotNull String @NotNull [] args) {
                            PlayerInfo player;

                            try {
                                // The target is again read from the "player" argument at the top
                                // of this branch of the tree.
                                player = getArgument(sender, "player");
                            } catch (InvalidInputException ignored) {
                                return false;
                            }

                            Player target = PlayerUtils.getOnlineOrNotify(sender, player.getUuid());

                            if (target == null) {
                                return false;
                            }

                            Integer value;

                            try {
                                // Argument 0 is the amount to add. It is unboxed when passed to
                                // giveLimit's int parameter.
                                value = parseArgument(sender, args, 0);
                            } catch (InvalidInputException ignored) {
                                return false;
                            }

                            // Each anonymous command captures its own loop value of type, because
                            // the enhanced-for variable is fresh on every iteration.
                            return giveLimit(sender, target, type, value);
                        }
                    }.addArguments(
                            new CommandArgument(ArgumentTypes.INTEGER, "amount")
                    )
            );
        }
    }

    /**
     * Resolves the "land" argument of the parent land command. When asterisk is false, "*" returns
     * null, and callers treat null as "every land". When asterisk is true, "*" is looked up as an
     * ordinary name. An unknown name sends "general.land-not-exist" to the sender and throws, so
     * callers only stop on the exception and send nothing more.
     */
    @Nullable
    private ClaimedLand getLand(LandCommand base, CommandSender sender, boolean asterisk) throws InvalidInputException {
        // The name always comes from the parent's "land" argument, whichever subcommand calls this
        // helper.
        String name = base.getArgument(sender, "land");
        @Nullable ClaimedLand land;

        // Unless asterisk is true, "*" selects all lands and is returned as null
        if (asterisk || !name.equals("*")) {
            land = api.getLandByName(name);

            if (land == null) {
                // The {land} placeholder in the message is filled with the name exactly as it was
                // typed.
                api.getSenderContext(sender).sendMessage("general.land-not-exist", new String[]{"{land}"}, new String[]{name});
                throw new InvalidInputException();
            }
        } else {
            // Reached only for "*" when asterisk is false. Callers read this null as a request for
            // all lands.
            land = null;
        }

        return land;
    }

    /**
     * Raises one numeric permission limit of an online player. The base for the new value comes
     * from the permission plugin, not from the value read for the unlimited check. If the player
     * holds a ".max" node with a non-zero value, the grant is clamped to it. Example: max 5,
     * amount 10, max node 12 gives amount 7 and a new value of 12. If max is already 12 or more,
     * the grant is refused.
     */
    private boolean giveLimit(CommandSender sender, Player player, String type, int amount) {
        // normalized appears in the messages, and node is "lands." followed by it. Both use the
        // normalized form, not the raw type.
        String normalized = ColorUtil.normalize(type);
        String node = "lands." + normalized;
        int current = PermissionUtils.getPermissionValue(player, node);

        //unlimited
        if (current >= Integer.MAX_VALUE) {
            // For an int, current >= Integer.MAX_VALUE holds only at exactly that value, which is
            // treated here as unlimited.
            Messages2.getInstance().send(sender, "§cPlayer§4 " + player.getName() + " §chas already unlimited " + normalized + ".");
            return false;
        }

        int max = FrameworkPlugin.getPlugin().getPermissionPlugin().getValue(player, node);
        // The cap is read from the same node with ".max" appended. For example, node lands.X gives
        // lands.X.max.
        int max2 = PermissionUtils.getPermissionValue(player, node + ".max");

        // A max node value of 0 means no cap.
        if (max2 != 0 && max2 < max + amount) {
            // Example with a cap below the current value: max 3, cap 2, amount 1. Then 2 < 4 and 2
            // <= 3, so the grant is refused.
            if (max2 <= max) {
                Messages2.getInstance().send(sender, ChatColor.RED + "Player " + player.getName() + " can only have a maximum amount of " + max2 + " " + normalized + ". " + "This limitation is set by his permission " + node + ".max." + max2 + ". To remove this limitation, just remove this permission.");
                return false;
            } else {
                // The clamp keeps max + amount equal to max2 instead of overshooting it.
                amount = max2 - max;
            }
        }

        // The message ends with a hint about the permission-plugin commands in config only when
        // togglePermission, called with the old and new value, returns false.
        Messages2.getInstance().send(sender, ChatColor.GRAY + "Giving player " + player.getName() + " " + amount + " " + normalized + "." + (PermissionCommands.togglePermission(player, node, max, max + amount) ? "" : " If this action doesn't have any effect, please make sure you set your permission " + "plugin commands correctly in config: command.permission-plugin"));
        return PermissionCommands.togglePermission(player, node, max, max + amount);
    }

    /**
     * Shared guard for the hologram commands. It sends a red message and returns false when the
     * framework offers no hologram API, and returns true otherwise.
     */
    private boolean checkHologramSupport(CommandSender sender) {
        // A null API from the framework means no hologram provider is installed.
        if (FrameworkPlugin.getPlugin().getApi() == null) {
            Messages2.getInstance().send(sender, ChatColor.RED + "You don't have any supported hologram provider installed.");
            return false;
        }

        return true;
    }
}
