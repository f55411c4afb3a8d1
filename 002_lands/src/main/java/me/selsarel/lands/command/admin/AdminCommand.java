/*
 * Builds the administrative command tree: a root command with no action of its own, whose
 * registerSubCommands attaches nested anonymous subcommands for inactivity cleanup, per-player and
 * per-land edits, database migration, world resets, chat spying, reloads, data imports,
 * leaderboard holograms, and item or permission grants. Each leaf reads its own arguments by
 * position with parseArgument, or reads an argument declared on a parent level by name with
 * getArgument, and returns false as soon as either throws InvalidInputException. The land-level
 * leaves share findLand, which turns the land argument into one land or into null meaning every
 * land. Much of the work runs through CompletableFuture chains, so several commands reply or
 * return true before the change has finished. The constructor fills the static flagNames array
 * from the plugin's flag registry.
 */
package me.selsarel.lands.command.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.command.LandSelectMenu;
import me.selsarel.lands.command.base.LandArguments;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.command.argument.InputArguments;
import me.selsarel.lands.roles.Roles.RoleConfig;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.data.database.sql.MySqlDatabase;
import me.selsarel.lands.data.database.sql.SqliteDatabase;
import me.selsarel.lands.impl.blockcoord.ViewDistanceConstants;
import me.selsarel.lands.flags.registry.FlagRegistryImpl;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.land.cache.ChunkManager;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.map.MapRenderer;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.signs.HologramEntry;
import me.selsarel.lands.signs.SortedBlockBoard;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.command.base.ArgumentContext;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.framework.command.builtin.HelpCommand;
import me.selsarel.lands.framework.command.builtin.ReloadCommand;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.input.PlayerArgument;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.util.ItemUtil;
import me.selsarel.lands.framework.util.PlayerLookup;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.gui.admin.AdminMainMenu;
import me.selsarel.lands.importer.Importer;
import me.selsarel.lands.importer.ClaimChunkImporter;
import me.selsarel.lands.importer.FactionsImporter;
import me.selsarel.lands.importer.GriefDefenderImporter;
import me.selsarel.lands.importer.GriefPreventionImporter;
import me.selsarel.lands.importer.impl.RedProtectImporter;
import me.selsarel.lands.importer.ResidenceImporter;
import me.selsarel.lands.importer.TownyImporter;
import me.selsarel.lands.importer.WorldGuardImporter;
import me.selsarel.lands.integration.map.WebMapIntegration;
import me.selsarel.lands.listeners.AbstractSignListener;
import me.selsarel.lands.expiration.ExpirationTask;
import me.selsarel.lands.expiration.ExpirationAction;
import me.selsarel.lands.sorting.SortingContextBase;
import me.selsarel.lands.util.EconomyUtils;
import me.selsarel.lands.util.ItemUtils;
import me.selsarel.lands.util.PermissionUtil;

import me.selsarel.lands.api.applicationframework.cache.NodeType;
import me.selsarel.lands.api.events.ChunkDeleteEvent;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.api.framework.blockutil.impl.OfflineBlockCoordinate;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.items.ItemType;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.api.sorting.Sorting;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Root of the admin tree, registered under the name "admin". The nesting built in
 * registerSubCommands decides the argument order a user types. For example, a land edit reads the
 * land name one level above the leaf, and the leaf's own values follow it.
 */
public class AdminCommand extends NationCommandBase {

    /**
     * Holds every role flag name and natural flag name, with "all" first. It is static and public,
     * so each construction of AdminCommand replaces the array that other code sees.
     */
    public static String[] flagNames;

    /**
     * Reads the flag registry once, at construction, and copies the flag names into flagNames.
     * Flags added to the registry later are not reflected until another AdminCommand is built.
     */
    public AdminCommand() {
        super("admin", "lands.admin.command", true);

        FlagRegistryImpl registry = Lands.getPlugin().getFlagRegistry();
        Collection<RoleFlag> roleFlags = registry.getRoleFlags();
        Collection<NaturalFlag> naturalFlags = registry.getNaturalFlags();

        // One slot for each role flag, one for each natural flag, and one extra slot for "all".
        // For example, 12 role flags and 5 natural flags give an array of 18 entries.
        flagNames = new String[roleFlags.size() + naturalFlags.size() + 1];
        // Index 0 is reserved for the "all" entry, so the registry names start at index 1.
        flagNames[0] = "all";

        // The shared cursor runs through both loops, so the natural flag names follow directly
        // after the role flag names and fill the array to its last index.
        int index = 1;
        for (RoleFlag flag : roleFlags) {
            flagNames[index++] = flag.getName();
        }

        for (NaturalFlag flag : naturalFlags) {
            flagNames[index++] = flag.getName();
        }
    }

    /**
     * The root does nothing by itself and reports false. Only the subcommands attached in
     * registerSubCommands perform actions.
     */
    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
        return false;
    }

    /**
     * Builds the whole subcommand tree in one call. Two parent commands, give and permission, are
     * kept in local variables so their leaves can be attached after the main addSubCommands call
     * has already placed them in the tree.
     */
    @Override
    protected void registerSubCommands() {
        // Created ahead of time and passed into the "player" branch below. Its claimblock, camp,
        // captureflag and permission leaves are added at the end of this method, and they read the
        // "player" argument declared on that branch.
        ArgumentContext giveCommand = new NationCommandBase("give", true) {
            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                return false;
            }
        };

        // Runs the expiration task on demand. It collects the inactive lands and members first,
        // then applies all of the collected actions, then reports how many of each kind were
        // carried out.
        addSubCommands(new NationCommandBase("deleteinactive", true) {
            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                ExpirationTask task = Lands.getPlugin().getLandExpirationTask();
                // A null task means expiration is turned off in the configuration. The command
                // stops here before doing any asynchronous work.
                if (task == null) {
                    Messages.getInstance().send(sender, ChatColor.RED + "Land and member expiration is disabled in config.yml.");
                    return false;
                }

                Messages.getInstance().send(sender, "Looking for inactive players/lands according to your expiration settings in config.yml...");

                // This is a two-stage asynchronous chain. The inner chain started by expire() is
                // not returned from the thenAccept lambda, so the outer future completes without
                // waiting for the expirations to finish.
                task.collectInactive()
                        .thenAccept(result -> {
                            // When nothing qualifies, the sender gets a message and expire() is
                            // never called.
                            if (result.expirations.isEmpty()) {
                                Messages.getInstance().send(sender, ChatColor.GREEN + "No inactive players/lands found.");
                                return;
                            }

                            // A player sender is passed through to expire(). The console is passed
                            // as null.
                            result.expire(sender instanceof Player ? sender : null)
                                    .thenRun(() -> {
                                        int deleteAmount = 0;
                                        int demoteAmount = 0;
                                        int untrustAmount = 0;

                                        // Each action is counted under exactly one of three
                                        // reasons. For example, 2 deletions, 1 demotion and 4
                                        // untrusts produce "Deleted lands: 2 Demoted owners: 1
                                        // Untrusted members: 4".
                                        for (ExpirationAction action : result.expirations) {
                                            switch (action.reason) {
                                                case DELETION -> deleteAmount++;
                                                case OWNER_DEMOTE -> demoteAmount++;
                                                case MEMBER_UNTRUST -> untrustAmount++;
                                                // Throwing inside thenRun fails the inner future.
                                                // That failure is then handled by the exceptionally
                                                // below, which logs it, and no summary message is
                                                // sent.
                                                default -> throw new IllegalStateException("Unhandled expiration action type: " + action.reason.toString());
                                            }
                                        }

                                        Messages.getInstance().send(sender, "Complete. Deleted lands: " + deleteAmount + " Demoted owners: " + demoteAmount + " Untrusted members: " + untrustAmount);
                                    }).exceptionally(e -> {
                                        LandsLogger.logError("Failed to print expiration results.", e);
                                        return null;
                                    });
                        }).exceptionally(e -> {
                            LandsLogger.logError("Failed to check for inactive players/lands.", e);
                            return null;
                        });

                // Returns as soon as the chain has been started. The outcome reaches the sender
                // later as a message.
                return true;
            }
        }, new NationCommandBase("player", true) {
            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                return false;
            }
        }.addArguments(new ArgumentRegistry(CommandArgument.PLAYER)).addSubCommands(
                giveCommand,
                new NationCommandBase("menu", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        PlayerArgument playerArg;
                        try {
                            // Reads the argument declared on the parent "player" level by name,
                            // not by position, because this leaf has no arguments of its own.
                            playerArg = (PlayerArgument) getArgument(sender, "player");
                        } catch (InvalidInputException e) {
                            return false;
                        }

                        Player player = (Player) sender;

                        // The menu is built asynchronously. Opening it is then handed to the
                        // scheduler for the sender's entity, so that open() does not run on
                        // whatever thread completed the future.
                        LandSelectMenu.buildMenu(database.getLandPlayer(player), playerArg.getUuid()).thenAccept(menu ->
                                LandsLogger.getScheduler().runTaskAtEntity(player, menu::open, null)
                        ).exceptionally(ex -> {
                            LandsLogger.getInstance().logError("Failed to open menu of another player", ex);
                            return null;
                        });

                        return true;
                    }
                }, new NationCommandBase("delete", true) {
                    // Deletes a player's stored data after a confirmation step. Any cached lands
                    // the player belonged to are then saved and published again.
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        PlayerArgument playerArg;
                        try {
                            playerArg = (PlayerArgument) getArgument(sender, "player");
                        } catch (InvalidInputException e) {
                            return false;
                        }

                        // When confirmation is not given, the command returns false and nothing is
                        // loaded or deleted.
                        if (!confirm(sender, args)) {
                            return false;
                        }

                        // Loads the player asynchronously by UUID. All of the remaining work,
                        // including the reply, happens in the callback.
                        database.getPlayerAsync(playerArg.getUuid()).thenAccept(player -> {
                            // The land set is copied into a new list before delete() runs. The
                            // loop afterwards then walks the lands the player had at that moment.
                            ArrayList<ClaimedLand> remove = new ArrayList<>(player.getLandSet());
                            player.delete().thenRun(() -> remove.forEach(land -> {
                                // Only lands that are currently cached get saved and published.
                                // Uncached lands are skipped.
                                if (land.isCached()) {
                                    land.saveAndPublishToRedis();
                                }
                            }));

                            // This message is sent right after delete() is started, not after it
                            // finishes. It reports the name from the command argument.
                            Messages.getInstance().send(sender, "Successfully deleted player " + playerArg.getName() + ".");
                        }).exceptionally(ex -> {
                            // Failures in loading or in the callback are printed to standard
                            // error. The sender receives no message about them.
                            ex.printStackTrace();
                            return null;
                        });
                        return true;
                    }
                }.addArguments(ArgumentRegistry.CONFIRM)),
                new NationCommandBase("migratedb", true) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        String databaseType;
                        try {
                            databaseType = (String) parseArgument(sender, args, 0);
                        } catch (InvalidInputException e) {
                            return false;
                        }

                        LandsDataManager database;
                        // The input is normalized with ConfigUtil.normalizeKey before matching, so
                        // only inputs that normalize to the two listed keys select a database.
                        // Anything else gets the error message and returns false.
                        switch (ConfigUtil.normalizeKey(databaseType)) {
                            case "mysql-v2" -> database = new MySqlDatabase();
                            case "sqlite-v2" -> database = new SqliteDatabase();
                            default -> {
                                Messages.getInstance().send(sender, ChatColor.RED + "You must specify on of these database types: sqlite-v2, mysql-v2");
                                return false;
                            }
                        }

                        // Migration is refused when the target would be the same implementation
                        // class as the database already in use. The check compares classes, not
                        // settings.
                        if (database.getClass().equals(Lands.getPlugin().getDatabase().getClass())) {
                            Messages.getInstance().send(sender, ChatColor.RED + "Can't migrate to " + database.getSettings().toString() + ", because you're already using this database type.");
                            return false;
                        }

                        // Confirmation is checked only after the type has been validated. An
                        // invalid type is rejected even when the confirm argument is present.
                        if (!confirm(sender, args)) {
                            return false;
                        }

                        // The configuration is saved first, then migrate() is started on the
                        // current database with the new instance as its target and the sender for
                        // feedback.
                        Lands.getPlugin().getConfiguration().save();
                        Lands.getPlugin().getDatabase().migrate(database, sender);
                        return true;
                    }
                }.addArguments(new ArgumentRegistry(CommandArgument.STRING, "database") {
                    @Nullable
                    @Override
                    protected List<String> getSuggestions(@NotNull ArgumentContext context, @Nullable Player player, String input) {
                        return ArgumentContext.filter(input, new String[]{"sqlite-v2", "mysql-v2"});
                    }
                }, ArgumentRegistry.CONFIRM),
                new NationCommandBase("land", true) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        return false;
                    }
                }.addArguments(new ArgumentRegistry(CommandArgument.STRING, "land") {
                    @Override
                    protected List<String> getSuggestions(@NotNull ArgumentContext context, @Nullable Player player, String input) {
                        // The all-lands selector "*" is appended to the real land names, so tab
                        // completion offers it. findLand maps "*" to null for the leaves that
                        // allow it.
                        List<String> names = LandArguments.getLandNames();
                        names.add("*");
                        return ArgumentContext.filter(input, names);
                    }
                }).addSubCommands(
                        new NationCommandBase("menu", false) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                                ClaimedLand land;
                                try {
                                    land = findLand(this, sender, true);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                if (land == null) {
                                    return false;
                                }

                                LandPlayerBase player = database.getLandPlayer((Player) sender);
                                assert land != null;
                                LandArguments.create(player, player, land, false).open();
                                return true;
                            }
                        },
                        new NationCommandBase("addrole", true) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                                ClaimedLand land;
                                try {
                                    land = findLand(this, sender, false);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                String name;
                                try {
                                    name = (String) parseArgument(sender, args, 0);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                // The role is looked up by the typed name. An unknown name ends
                                // the command before confirmation is asked for.
                                RoleConfig role = Lands.getPlugin().getRolesConfig().getRoleByName(name);
                                if (role == null) {
                                    Messages.getInstance().send(sender, ChatColor.RED + "There is no custom role with the name " + name + " in roles.yml.");
                                    return false;
                                }

                                if (!confirm(sender, args, null, null)) {
                                    return false;
                                }

                                // A null land means "*" was given. The role is then added to each
                                // area of each land known to the database.
                                if (land == null) {
                                    for (ClaimedLand temp : database.getLands()) {
                                        temp.getAreas().forEach(area -> area.addRole(role));
                                    }

                                    Messages.getInstance().send(sender, "You successfully added the role " + role.getDisplayName() + ChatColor.GRAY + " to all lands.");
                                } else {
                                    land.getAreas().forEach(area -> area.addRole(role));
                                    Messages.getInstance().send(sender, "You successfully added the role " + role.getDisplayName() + ChatColor.GRAY + " to the land " + land.getColorName() + ChatColor.GRAY + ".");
                                }

                                return true;
                            }
                        }.addArguments(new ArgumentRegistry(CommandArgument.STRING, "role") {
                            @Nullable
                            @Override
                            protected List<String> getSuggestions(@NotNull ArgumentContext context, @Nullable Player player, String input) {
                                // Suggests only roles whose type is NORMAL. Roles of other types
                                // are not offered, although the lookup above does not filter by
                                // type.
                                return ArgumentContext.filter(input, Lands.getPlugin().getRolesConfig().getRoles().stream().filter(role -> role.getType() == RoleType.NORMAL).map(RoleConfig::getName).collect(Collectors.toList()));
                            }
                        }, ArgumentRegistry.CONFIRM),
                        new NationCommandBase("setflag", true) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                                ClaimedLand land;
                                try {
                                    land = findLand(this, sender, false);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                Flag flag;
                                try {
                                    flag = (Flag) parseArgument(sender, args, 0);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                Boolean result;
                                try {
                                    result = (Boolean) parseArgument(sender, args, 1);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                // In the all-lands path, setFlag is applied to each land in turn
                                // with the same flag and value.
                                if (land == null) {
                                    for (ClaimedLand temp : database.getLands()) {
                                        temp.setFlag(flag, result);
                                    }

                                    Messages.getInstance().send(sender, "Successfully set the state for flag " + flag.getName() + " to " + result + " in all lands.");
                                } else {
                                    land.setFlag(flag, result);
                                    Messages.getInstance().send(sender, "Successfully set the state for flag " + flag.getName() + " to " + result + " in land " + land.getColorName() + ".");
                                }

                                return true;
                            }
                        }.addArguments(new ArgumentRegistry(InputArguments.FLAG), new ArgumentRegistry(CommandArgument.BOOLEAN, "boolean")),
                        new NationCommandBase("resetflag", true) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                                ClaimedLand land;
                                try {
                                    land = findLand(this, sender, false);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                Flag flag;
                                try {
                                    flag = (Flag) parseArgument(sender, args, 0);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                // The reset runs on CompletableFuture's default executor, and the
                                // command returns true before it finishes. Both the reply and any
                                // error are produced from that background task.
                                CompletableFuture.runAsync(() -> {
                                    if (land == null) {
                                        for (ClaimedLand temp : Lands.getPlugin().getDatabase().getLands()) {
                                            // Admin-type lands are skipped only in the all-lands
                                            // path. A single admin land named explicitly is still
                                            // reset.
                                            if (temp.getLandType() == LandType.ADMIN) {
                                                continue;
                                            }

                                            temp.resetFlag(flag);
                                        }

                                        // A null flag is reported as "all flags". A non-null flag
                                        // is reported by its name.
                                        Messages.getInstance().send(sender, "Set " + (flag == null ? "all flags" : "the flag " + flag.getName()) + " to the default state in all lands.");
                                    } else {
                                        land.resetFlag(flag);
                                        Messages.getInstance().send(sender, "Set " + (flag == null ? "all flags" : "the flag " + flag.getName()) + " to the default state in land " + land.getName() + ".");
                                    }
                                }).exceptionally(ex -> {
                                    LandsLogger.getInstance().logError("Failed to reset flags", ex);
                                    return null;
                                });

                                return true;
                            }
                        }.addArguments(new ArgumentRegistry(InputArguments.FLAG_OR_ALL)),
                        new NationCommandBase("syncPermissions", true) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                                // This capability check runs before the land argument is read, so
                                // an unsupported setup is rejected whatever land was given.
                                if (!LandsLogger.getInstance().getPermissionLimits().supportsOffline()) {
                                    Messages.getInstance().send(sender, ChatColor.RED + "Offline permissions aren't supported for your current permissions plugin. " + ChatColor.GRAY + "Limits will be updated, once the land owner logs in again. Offline permissions are supported for: LuckPerms");
                                    return false;
                                }

                                ClaimedLand land;
                                try {
                                    land = findLand(this, sender, false);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                if (land == null) {
                                    Messages.getInstance().send(sender, "Synchronizing limitations for all lands in the background. This might take a while...");

                                    // One syncLimitations future is started per land, and allOf
                                    // waits for all of them. The completion message is sent only
                                    // when every future completes normally.
                                    CompletableFuture.allOf(database.getLands().stream().map(ClaimedLand::syncLimitations).toArray(CompletableFuture[]::new))
                                            .thenRun(() -> Messages.getInstance().send(sender, "Sucessfully synchronized max claims and members for all lands."));
                                } else {
                                    Messages.getInstance().send(sender, "Synchronizing limitations for land " + land.getColorName() + ChatColor.GRAY + "...");
                                    // The single-land path replies twice: once when the sync
                                    // starts, and once when its future completes normally.
                                    land.syncLimitations().thenRun(() -> Messages.getInstance().send(sender, "Sucessfully synchronized limitations for land " + land.getColorName() + ChatColor.GRAY + "."));
                                }

                                return true;
                            }
                        }, new NationCommandBase("shield", true) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                                return false;
                            }
                        }.addSubCommands(new NationCommandBase("set", true) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                                ClaimedLand land;
                                try {
                                    land = findLand(this, sender, false);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                Long warshield;
                                try {
                                    warshield = (Long) parseArgument(sender, args, 0);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                // With "*", the value is written to each land and then to each
                                // nation. A single named land does not change its nation.
                                if (land == null) {
                                    for (ClaimedLand temp : database.getLands()) {
                                        temp.setWarShield(warshield);
                                    }

                                    for (NationImpl nation : database.getNations()) {
                                        nation.setWarShield(warshield);
                                    }

                                    Messages.getInstance().send(sender, ChatColor.GRAY + "You successfully set the warshield of all lands and nations to " + TimeFormatter.format(null, warshield) + ".");
                                } else {
                                    land.setWarShield(warshield);
                                    Messages.getInstance().send(sender, ChatColor.GRAY + "You successfully set the warshield of land " + land.getColorName() + " to " + TimeFormatter.format(null, warshield) + ".");
                                }

                                return true;
                            }
                        }.addArguments(new ArgumentRegistry(CommandArgument.LONG, "number")),
                                new NationCommandBase("modify", true) {
                                    @Override
                                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                                        ClaimedLand land;
                                        try {
                                            land = findLand(this, sender, false);
                                        } catch (InvalidInputException e) {
                                            return false;
                                        }

                                        Long warshield;
                                        try {
                                            warshield = (Long) parseArgument(sender, args, 0);
                                        } catch (InvalidInputException e) {
                                            return false;
                                        }

                                        if (land == null) {
                                            for (ClaimedLand temp : database.getLands()) {
                                                // Only lands are adjusted here. Unlike the set leaf,
                                                // nations are left unchanged.
                                                temp.addWarshield(warshield);
                                            }

                                            // The '-' or '+' prefix is chosen from the sign of
                                            // warshield, and the formatter then receives the
                                            // amount without it.
                                            Messages.getInstance().send(sender, ChatColor.GRAY + "You successfully modified the warshield of all lands by " + (warshield < 0 ? "-" : "+") + TimeFormatter.format(null, Math.abs(warshield)) + ".");
                                        } else {
                                            land.addWarshield(warshield);
                                            Messages.getInstance().send(sender, ChatColor.GRAY + "You successfully modified the warshield of land " + land.getColorName() + ChatColor.GRAY + " by " + (warshield < 0 ? "-" : "+") + TimeFormatter.format(null, Math.abs(warshield)) + ".");
                                        }

                                        return true;
                                    }
                                }.addArguments(new ArgumentRegistry(CommandArgument.LONG, "number"))),
                        new NationCommandBase("bank", true) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                                return false;
                            }
                        }.addSubCommands(
                                new NationCommandBase("set", true) {
                                    @Override
                                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                                        ClaimedLand land;
                                        try {
                                            land = findLand(this, sender, false);
                                        } catch (InvalidInputException e) {
                                            return false;
                                        }

                                        Double amount;
                                        try {
                                            amount = (Double) parseArgument(sender, args, 0);
                                        } catch (InvalidInputException e) {
                                            return false;
                                        }

                                        if (land == null) {
                                            for (ClaimedLand temp : database.getLands()) {
                                                temp.setBalance(amount);
                                            }

                                            Messages.getInstance().send(sender, ChatColor.GRAY + "You successfully set the bank balance of all lands to " + NumberFormatter.format(amount) + ".");
                                        } else {
                                            land.setBalance(amount);
                                            Messages.getInstance().send(sender, ChatColor.GRAY + "You successfully set the bank balance of land " + land.getColorName() + " to " + NumberFormatter.format(amount) + ".");
                                        }

                                        return true;
                                    }
                                }.addArguments(new ArgumentRegistry(CommandArgument.DOUBLE, "funds")),
                                new NationCommandBase("modify", true) {
                                    @Override
                                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                                        ClaimedLand land;
                                        try {
                                            land = findLand(this, sender, false);
                                        } catch (InvalidInputException e) {
                                            return false;
                                        }

                                        Double amount;
                                        try {
                                            amount = (Double) parseArgument(sender, args, 0);
                                        } catch (InvalidInputException e) {
                                            return false;
                                        }

                                        if (land == null) {
                                            for (ClaimedLand temp : database.getLands()) {
                                                temp.modifyBalance(amount);
                                            }

                                            // Only non-negative amounts get a "+" prefix. Unlike
                                            // the war shield message, the amount is passed to
                                            // NumberFormatter unchanged, so 25.0 is shown as "+"
                                            // followed by the formatted 25.0.
                                            Messages.getInstance().send(sender, ChatColor.GRAY + "You successfully modified the bank balance of all lands by " + (amount < 0 ? "" : "+") + NumberFormatter.format(amount) + ".");
                                        } else {
                                            land.modifyBalance(amount);
                                            Messages.getInstance().send(sender, ChatColor.GRAY + "You successfully modified the bank balance of land " + land.getColorName() + ChatColor.GRAY + " by " + (amount < 0 ? "" : "+") + NumberFormatter.format(amount) + ".");
                                        }

                                        return true;
                                    }
                                }.addArguments(new ArgumentRegistry(CommandArgument.DOUBLE, "funds")))),
                new NationCommandBase("resetworld", true) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        LandWorldImpl world;
                        try {
                            world = (LandWorldImpl) parseArgument(sender, args, 0);
                        } catch (InvalidInputException e) {
                            return false;
                        }

                        // Confirmation is checked after the world argument has been parsed, and
                        // before anything is changed.
                        if (!confirm(sender, args)) {
                            return false;
                        }

                        database.onVersionChange(Lands.getPlugin().getDescription().getVersion());

                        Messages.getInstance().send(sender, ChatColor.GRAY + "Deleting all claims and spawns in world " + world.getName() + ".");

                        LandPlayerBase player;
                        // A console sender results in a null player being passed to each
                        // deleteContainer call.
                        if (sender instanceof Player) {
                            player = database.getLandPlayer((Player) sender);
                        } else {
                            player = null;
                        }

                        // These two lists are filled together. futures holds one deletion future
                        // per container, and lands records which land each container belonged to,
                        // for the marker cleanup.
                        Collection<CompletableFuture<?>> futures = new ArrayList<>();
                        ArrayList<ClaimedLand> lands = new ArrayList<>();

                        // Lands with no container in this world return null from getContainer and
                        // are left untouched.
                        database.getLands().forEach(land -> {
                            LandContainer container = land.getContainer(world.getWorld());
                            if (container != null) {
                                lands.add(container.getLandData());
                                futures.add(container.deleteContainer(player, DeleteReason.ADMIN, ChunkDeleteEvent.UnclaimType.DEFAULT, true, NodeType.SENDER, true));
                            }
                        });

                        Collection<WebMapIntegration> webMaps = Lands.getPlugin().webMaps;
                        // When no web map integration is present, the futures are not waited on at
                        // all. Otherwise, markers are removed for each recorded land on each web
                        // map after every deletion has finished.
                        if (!webMaps.isEmpty()) {
                            CompletableFuture.allOf(futures.toArray(new CompletableFuture[futures.size()])).thenRun(() -> {
                                for (WebMapIntegration webMap : webMaps) {
                                    for (ClaimedLand land : lands) {
                                        webMap.removeClaimMarker(land);
                                    }
                                }
                            }).exceptionally(ex -> {
                                LandsLogger.logError("Failed to remove claim markers from your webmap for world '" + world.getName() + "'.", ex);
                                return null;
                            });
                        }

                        // This reply is sent once the deletions have been started. It does not
                        // wait for the futures to complete.
                        Messages.getInstance().send(sender, ChatColor.GRAY + "You successfully deleted all claims and land spawns in world " + world.getName() + ".");
                        return true;
                    }
                }.addArguments(new ArgumentRegistry(InputArguments.WORLD)).addArguments(ArgumentRegistry.CONFIRM),
                new NationCommandBase("dismiss", true) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        Lands.getPlugin().getFlagRegistry().getOtherFlags().clear();
                        Messages.getInstance().send(sender, "You dismissed all notes.");
                        return true;
                    }
                },
                new NationCommandBase("chatspy", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        Player bukkit = (Player) sender;
                        LandPlayerBase player = database.getLandPlayer(bukkit);

                        // An empty argument list is checked before the optional holder argument is
                        // parsed. This branch removes every listener the player has.
                        if (args.length == 0) {
                            player.clearActionListeners();
                            Messages.getInstance().send(sender, ChatColor.GRAY + "You successfully disabled chatspy for all selected lands and nations. To listen to a land or nation chat, execute: /lands admin chatspy <land | nation | * = all>");
                            return true;
                        }

                        // The holder argument is optional. Its parser can yield null, and this
                        // code treats null as the all-holders selector.
                        @Nullable AbstractMemberHolder holder;
                        try {
                            holder = (AbstractMemberHolder) parseArgument(sender, args, 0);
                        } catch (InvalidInputException e) {
                            return false;
                        }

                        if (holder != null) {
                            // For a single holder, the command toggles: a holder that is already
                            // listened to is removed, otherwise it is added.
                            if (holder.isChatListener(player)) {
                                player.removePlayerAllyHolder(holder);
                                Messages.getInstance().send(sender, ChatColor.GRAY + "Successfully disabled chat spy for " + holder.getWarName() + ChatColor.GRAY + ".");
                            } else {
                                player.addActionListener(holder);
                                Messages.getInstance().send(sender, ChatColor.GRAY + "You're now listening to the chat of " + holder.getWarName() + ChatColor.GRAY + ". There are " + holder.getMaxMembers2() + "/" + holder.getMembersAmount() + " players online.");
                            }
                        } else {
                            // The all-holders path only adds listeners and never removes them.
                            // Holders that are already spied on are passed to addActionListener again.
                            for (ClaimedLand temp : database.getLands()) {
                                player.addActionListener(temp);
                            }

                            for (NationImpl temp : database.getNations()) {
                                player.addActionListener(temp);
                            }

                            Messages.getInstance().send(sender, ChatColor.GRAY + "You're now listening to the chat of all lands and nations.");
                        }

                        return true;
                    }
                }.addArguments(new ArgumentRegistry(InputArguments.LAND_HOLDER).setRequired(false)),
                new ReloadCommand() {
                    @Override
                    protected void reload() {
                        Lands.getPlugin().getRolesConfig().reload();
                        Lands.getPlugin().getLevelsConfig().reload();

                        // Each listener is reloaded in its own try block, which catches Throwable.
                        // A failure in one listener is logged, and the remaining listeners are
                        // still reloaded.
                        AbstractSignListener.getListeners().forEach(listener -> {
                            try {
                                listener.reload();
                            } catch (Throwable e) {
                                LandsLogger.logError("Failed to reload listener.", e);
                            }
                        });

                        MapRenderer.init();
                    }
                }, new NationCommandBase("debug", true) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        Collection<LandWorldImpl> worlds = database.getWorlds();
                        sender.sendMessage("§7§l§m━━§e§l<<<<§7§l§m━ §6§lLands Debug §7§l§m━§e§l>>>>§7§l§m━━");
                        sender.sendMessage("§7Worlds:§a " + worlds.size());
                        sender.sendMessage("§7Nations:§a " + database.getNations().size());
                        sender.sendMessage("§7Lands:§a " + database.getLands().size());

                        for (LandWorldImpl world : worlds) {
                            sender.sendMessage("");
                            sender.sendMessage("§7World: §a" + world.getName() + "§7:");

                            // The chunk figure is the sum of getBlockCount() over the world's
                            // regions. For example, three regions holding 10, 20 and 5 give
                            // "Chunks: 35".
                            int chunks = 0;
                            for (ChunkManager chunkManager : world.getRegions()) {
                                chunks += chunkManager.getBlockCount();
                            }

                            sender.sendMessage("§8- §7Regions: §a" + world.getRegions().size());
                            sender.sendMessage("§8- §7Chunks: §a" + chunks);
                        }

                        sender.sendMessage("§7§l§m━━§e§l<<<<§7§l§m━ §6§lLands Debug §7§l§m━§e§l>>>>§7§l§m━━");
                        return true;
                    }
                },
                new HookedPluginsCommand(),
                new NationCommandBase("import", true) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        String plugin;
                        try {
                            plugin = (String) parseArgument(sender, args, 0);
                        } catch (InvalidInputException e) {
                            return false;
                        }

                        // Stays null when the name matches none of the branches. This leads to the
                        // unsupported message below.
                        Importer migration = null;

                        // Each branch compares the input without regard to case, looks the plugin
                        // up by its registered name, and refuses the import when the plugin is
                        // absent or disabled.
                        if (plugin.equalsIgnoreCase("towny")) {
                            Plugin towny = Bukkit.getPluginManager().getPlugin("Towny");

                            if (towny == null || !towny.isEnabled()) {
                                Messages.getInstance().send(sender, "§cPlugin " + plugin + " §cisn't enabled. §7You need to enable it first.");
                                return false;
                            }

                            migration = new TownyImporter(towny);
                        } else if (plugin.equalsIgnoreCase("worldguard")) {
                            Plugin worldGuard = Bukkit.getPluginManager().getPlugin("WorldGuard");

                            if (worldGuard == null || !worldGuard.isEnabled()) {
                                Messages.getInstance().send(sender, "§cPlugin " + plugin + " §cisn't enabled. §7You need to enable it first.");
                                return false;
                            }

                            migration = new WorldGuardImporter(worldGuard);
                        } else if (plugin.equalsIgnoreCase("griefprevention")) {
                            Plugin griefPrevention = Bukkit.getPluginManager().getPlugin("GriefPrevention");

                            if (griefPrevention == null || !griefPrevention.isEnabled()) {
                                Messages.getInstance().send(sender, "§cPlugin " + plugin + " §cisn't enabled. §7You need to enable it first.");
                                return false;
                            }

                            migration = new GriefPreventionImporter(griefPrevention);
                        } else if (plugin.equalsIgnoreCase("residence")) {
                            Plugin residence = Bukkit.getPluginManager().getPlugin("Residence");

                            if (residence == null || !residence.isEnabled()) {
                                Messages.getInstance().send(sender, "§cPlugin " + plugin + " §cisn't enabled. §7You need to enable it first.");
                                return false;
                            }

                            migration = new ResidenceImporter(residence);
                        } else if (plugin.equalsIgnoreCase("claimchunk")) {
                            Plugin claimChunk = Bukkit.getPluginManager().getPlugin("ClaimChunk");

                            if (claimChunk == null || !claimChunk.isEnabled()) {
                                Messages.getInstance().send(sender, "§cPlugin " + plugin + " §cisn't enabled. §7You need to enable it first.");
                                return false;
                            }

                            migration = new ClaimChunkImporter(claimChunk);
                        } else if (plugin.equalsIgnoreCase("griefdefender")) {
                            Plugin griefDefender = Bukkit.getPluginManager().getPlugin("GriefDefender");

                            if (griefDefender == null || !griefDefender.isEnabled()) {
                                Messages.getInstance().send(sender, "§cPlugin " + plugin + " §cisn't enabled. §7You need to enable it first.");
                                return false;
                            }

                            migration = new GriefDefenderImporter(griefDefender);
                        } else if (plugin.equalsIgnoreCase("redprotect")) {
                            Plugin redProtect = Bukkit.getPluginManager().getPlugin("RedProtect");

                            if (redProtect == null || !redProtect.isEnabled()) {
                                Messages.getInstance().send(sender, "§cPlugin " + plugin + " §cisn't enabled. §7You need to enable it first.");
                                return false;
                            }

                            migration = new RedProtectImporter(redProtect);
                        } else if (plugin.equalsIgnoreCase("factions")) {
                            // This branch tries one registered plugin name first and falls back to
                            // a second name when the first is absent. Only the plugin it finally
                            // finds has to be enabled.
                            Plugin factions = Bukkit.getPluginManager().getPlugin("FactionsUUID");

                            if (factions == null) {
                                factions = Bukkit.getPluginManager().getPlugin("Factions");
                            }

                            if (factions == null || !factions.isEnabled()) {
                                Messages.getInstance().send(sender, "§cPlugin Factions/FactionsUUID §cisn't enabled. §7You need to enable it first.");
                                return false;
                            }

                            migration = new FactionsImporter(factions);
                        }

                        if (migration == null) {
                            Messages.getInstance().send(sender, "§cThis lands isn't supported to for import. §7Please contact support via Pm or Discord.");
                            return false;
                        }

                        migration.log("Testing data import.");

                        // verify() is a dry run. Missing-class and missing-method errors usually
                        // mean the source plugin's API differs from what the importer expects, and
                        // they get the version message. Other exceptions get a generic message.
                        // Errors of any other kind are not caught here.
                        try {
                            migration.verify();
                        } catch (NoClassDefFoundError | NoSuchMethodError | Exception e) {
                            if (e instanceof NoClassDefFoundError || e instanceof NoSuchMethodError) {
                                Messages.getInstance().send(sender, "§cSeems like you're not using the latest version of§e " + plugin + "§c. §7Please verify that you're using latest. If so, please contact support via Pm or Discord.");
                            } else {
                                Messages.getInstance().send(sender, "§cAn unexpected error occured while trying to import data from§e " + plugin + "§c. §7Please contact support via Pm or Discord.");
                            }

                            return false;
                        }

                        LandsLogger.getInstance().logInfo("Seems to work fine. Starting now.");

                        String name = migration.getName();
                        Messages.getInstance().sendTitled(sender, "§7§lStarting import:", "§b" + name);
                        // The database is set on the importer and also passed to importData,
                        // together with the plugin's logger.
                        migration.setDatabase(database);

                        // The import runs asynchronously, and the command returns true at once.
                        // Completion is logged, and only player senders also get a chat message.
                        migration.importData(database, Lands.getPlugin().getLogger())
                                .thenRun(() -> {
                                    LandsLogger.getInstance().logInfo("Successfully completed data import from " + name + ".");

                                    if (sender instanceof Player) {
                                        Messages.getInstance().send(sender, "§7Successful completed data import from§b " + name + "§7.");
                                    }
                                });

                        return true;
                    }
                }.addArguments(new ArgumentRegistry(CommandArgument.STRING, "plugin") {
                    @Nullable
                    @Override
                    protected List<String> getSuggestions(@NotNull ArgumentContext context, @Nullable Player player, String input) {
                        return ArgumentContext.filter(
                                input,
                                new String[]{
                                        "towny",
                                        "worldguard",
                                        "griefprevention",
                                        "griefdefender",
                                        "residence",
                                        "claimchunk",
                                        "redprotect",
                                        "factions"
                                }
                        );
                    }
                }), new NationCommandBase("hologram", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        return false;
                    }
                }.addSubCommands(
                        new NationCommandBase("create", false) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                                // Without a hologram provider, nothing is parsed and the sender is
                                // told that none is installed.
                                if (!hasHologramProvider(sender)) {
                                    return false;
                                }

                                SortingContextBase context;
                                try {
                                    // Argument 0 is the sorting context and argument 1 is the
                                    // sorting mode. Both are needed for the hologram entry spawned
                                    // at the sender's location.
                                    context = (SortingContextBase) parseArgument(sender, args, 0);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                Sorting sorting;
                                try {
                                    sorting = (Sorting) parseArgument(sender, args, 1);
                                } catch (InvalidInputException e) {
                                    return false;
                                }

                                new HologramEntry(context, sorting, ((Player) sender).getLocation()).spawn();
                                Messages.getInstance().send(sender, "You successfully created a leaderboard hologram with the context " + context.getId() + " and sorting mode " + sorting.getId() + ".");
                                return true;
                            }
                        }.addArguments(new ArgumentRegistry(InputArguments.CONTEXT), new ArgumentRegistry(InputArguments.SORTING)),
                        new NationCommandBase("list", true) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                                // Only boards of type HOLOGRAM are listed. Other board types held
                                // by the sorting task are filtered out.
                                Collection<SortedBlockBoard> boards = Lands.getPlugin().getSortingTask().getBoards().stream().filter(board -> board.getType() == SortedBlockBoard.BoardType.HOLOGRAM).collect(Collectors.toList());
                                if (boards.isEmpty()) {
                                    Messages.getInstance().send(sender, "§cThere aren't any holograms set.");
                                    return false;
                                }

                                Messages.getInstance().send(sender, "§7Created hologram leaderboards:");

                                for (SortedBlockBoard board : boards) {
                                    OfflineBlockCoordinate coord = board.getCoordinate();

                                    // Each hologram is printed on one line as its context id, its
                                    // sorting id, and its position as world;x;y;z in block
                                    // coordinates.
                                    sender.sendMessage("§8- §7Context: " + board.getBoard().getId() + " Sorting: " + board.getSorting().getId() + " Coordinates: " + coord.getWorldName() + ";" + coord.getBlockX() + ";" + coord.getBlockY() + ";" + coord.getBlockZ());
                                }

                                return true;
                            }
                        }, new NationCommandBase("delete", false) {
                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                                Player player = (Player) sender;
                                // Finds a hologram from the player's current location. When none
                                // is returned, the player is asked to move closer.
                                HologramEntry hologram = Lands.getPlugin().getSortingTask().getHologramAt(player.getLocation());

                                if (hologram == null) {
                                    Messages.getInstance().send(sender, ChatColor.RED + "Couldn't find a leaderboard hologram near you. " + ChatColor.GRAY + "Please move closer to the leaderboard.");
                                    return false;
                                }

                                hologram.remove();
                                Messages.getInstance().send(sender, ChatColor.GRAY + "You successfully deleted the nearby leaderboard hologram.");
                                return true;
                            }
                        }),
                new NationCommandBase("menu", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        LandPlayerBase player = database.getLandPlayer((Player) sender);
                        new AdminMainMenu(player).open();
                        return true;
                    }
                }, new HelpCommand()
        );

        // give claimblock/camp etc
        giveCommand.addSubCommands(new NationCommandBase("claimblock", true) {
            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                PlayerArgument playerArg;
                try {
                    playerArg = (PlayerArgument) getArgument(sender, "player");
                } catch (InvalidInputException e) {
                    return false;
                }

                // The target must be online. A null result ends the command with false.
                Player target = EconomyUtils.findOnlinePlayer(sender, playerArg.getUuid());
                if (target == null) {
                    return false;
                }

                Integer amount;
                try {
                    // Argument 0 is the amount. Argument 1, silent, is optional and can be null
                    // when it is omitted.
                    amount = (Integer) parseArgument(sender, args, 0);
                } catch (InvalidInputException e) {
                    return false;
                }

                @Nullable Boolean silent;
                try {
                    silent = (Boolean) parseArgument(sender, args, 1);
                } catch (InvalidInputException e) {
                    return false;
                }

                // true if the items didn't fit and were dropped
                if (ItemUtil.addToInventory(target.getInventory(), ItemUtils.createItem(ItemType.CLAIM_BLOCK, database.getLandPlayer(target)), amount)) {
                    // A missing silent flag is treated as false, so the target is notified unless
                    // silent is explicitly true.
                    if (silent == null || !silent) {
                        database.getSenderPlayer(target).sendMessage("claimblock.dropped");
                    }
                } else {
                    if (silent == null || !silent) {
                        database.getSenderPlayer(target).sendMessage("claimblock.success", new String[]{"{blocks}"}, new String[]{String.valueOf(amount)});
                    }
                }

                // The sender's confirmation is sent whether or not the target was notified, and
                // whether or not some items were dropped.
                Messages.getInstance().send(sender, "§7You successfully gave§b " + amount + " §7claimblock(s) to player§b " + target.getName() + "§7.");
                return true;
            }
        }.addArguments(new ArgumentRegistry(CommandArgument.INTEGER, "amount")).addArguments(new ArgumentRegistry(CommandArgument.BOOLEAN, "silent").setRequired(false)),
                new NationCommandBase("camp", true) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        PlayerArgument playerArg;
                        try {
                            playerArg = (PlayerArgument) getArgument(sender, "player");
                        } catch (InvalidInputException e) {
                            return false;
                        }

                        Player target = EconomyUtils.findOnlinePlayer(sender, playerArg.getUuid());
                        if (target == null) {
                            return false;
                        }

                        Integer radius;
                        try {
                            radius = (Integer) parseArgument(sender, args, 0);
                        } catch (InvalidInputException e) {
                            return false;
                        }

                        // The radius is checked against the server view distance before the amount
                        // is parsed. For example, with a view distance of 10, a radius of 12 is
                        // rejected, and a radius of 10 is accepted.
                        if (radius > ViewDistanceConstants.viewDistance) {
                            Messages.getInstance().send(sender, ChatColor.RED + "The radius can't be larger than your servers view distance (" + ViewDistanceConstants.viewDistance + ").");
                            return false;
                        }

                        Integer amount;
                        try {
                            amount = (Integer) parseArgument(sender, args, 1);
                        } catch (InvalidInputException e) {
                            return false;
                        }

                        @Nullable Boolean silent;
                        try {
                            silent = (Boolean) parseArgument(sender, args, 2);
                        } catch (InvalidInputException e) {
                            return false;
                        }

                        // A null silent value counts as "send messages", matching the claim block
                        // leaf.
                        boolean message = silent == null || !silent;

                        if (ItemUtil.addToInventory(target.getInventory(), ItemUtils.createCampItem(database.getLandPlayer(target), radius), amount)) {
                            if (message) {
                                database.getSenderPlayer(target).sendMessage("camp.dropped");
                            }
                        } else {
                            if (message) {
                                // The amount given is substituted for the {blocks} placeholder in
                                // the target's success message.
                                database.getSenderPlayer(target).sendMessage("camp.success", new String[]{"{blocks}"}, new String[]{String.valueOf(amount)});
                            }
                        }

                        Messages.getInstance().send(sender, "§7You successfully gave§b " + amount + " §7camp(s) to player§b " + target.getName() + "§7.");
                        return true;
                    }
                }.addArguments(new ArgumentRegistry(CommandArgument.INTEGER, "radius"), new ArgumentRegistry(CommandArgument.INTEGER, "amount"),
                        new ArgumentRegistry(CommandArgument.BOOLEAN, "silent").setRequired(false)),
                new NationCommandBase("captureflag", true) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        PlayerArgument playerArg;
                        try {
                            playerArg = (PlayerArgument) getArgument(sender, "player");
                        } catch (InvalidInputException e) {
                            return false;
                        }

                        Player target = EconomyUtils.findOnlinePlayer(sender, playerArg.getUuid());
                        if (target == null) {
                            return false;
                        }

                        Integer amount;
                        try {
                            amount = (Integer) parseArgument(sender, args, 0);
                        } catch (InvalidInputException e) {
                            return false;
                        }

                        @Nullable Boolean silent;
                        try {
                            silent = (Boolean) parseArgument(sender, args, 1);
                        } catch (InvalidInputException e) {
                            return false;
                        }

                        boolean message = silent == null || !silent;

                        if (ItemUtil.addToInventory(target.getInventory(), ItemUtils.createItem(ItemType.CAPTURE_FLAG, null), amount)) {
                            if (message) {
                                database.getSenderPlayer(target).sendMessage("capture.dropped");
                            }
                        } else {
                            if (message) {
                                database.getSenderPlayer(target).sendMessage("capture.success", new String[]{"{blocks}"}, new String[]{String.valueOf(amount)});
                            }
                        }

                        Messages.getInstance().send(sender, "§7You successfully gave§b " + amount + " §7capture block(s) to player§b " + target.getName() + "§7.");
                        return true;
                    }
                }.addArguments(new ArgumentRegistry(CommandArgument.INTEGER, "amount"), new ArgumentRegistry(CommandArgument.BOOLEAN, "silent").setRequired(false)));

        // Parent of the permission leaves, attached under give. Each leaf raises one numeric limit
        // permission for an online player.
        ArgumentContext permissionCommand = new NationCommandBase("permission", true) {
            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                return false;
            }
        };

        giveCommand.addSubCommands(permissionCommand);

        // One leaf is built per key. Dots become dashes in the command name, so "chunks.support"
        // is typed as "chunks-support". The original key, still containing its dot, is captured
        // for givePermission.
        for (String perm : new String[]{"chunks", "chunks.support", "ownlands", "lands", "members", "parts"}) {
            permissionCommand.addSubCommands(
                    new NationCommandBase(perm.replace(".", "-"), true) {
                        @Override
                        public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                            PlayerArgument playerArg;
                            try {
                                playerArg = (PlayerArgument) getArgument(sender, "player");
                            } catch (InvalidInputException e) {
                                return false;
                            }

                            Player player = EconomyUtils.findOnlinePlayer(sender, playerArg.getUuid());
                            if (player == null) {
                                return false;
                            }

                            Integer amount;
                            try {
                                amount = (Integer) parseArgument(sender, args, 0);
                            } catch (InvalidInputException e) {
                                return false;
                            }

                            // The command's result is whatever givePermission reports.
                            return givePermission(sender, player, perm, amount);
                        }
                    }.addArguments(new ArgumentRegistry(CommandArgument.INTEGER, "amount")));
        }

    }

    /**
     * Resolves the parent "land" argument. It returns null for "*" when allNonMandatory is false,
     * otherwise a land found by name. When no land matches, it throws after sending the not-exist
     * message. Callers treat the exception as "already answered" and return false.
     */
    @Nullable
    private ClaimedLand findLand(NationCommandBase command, CommandSender sender, boolean allNonMandatory) throws InvalidInputException {
        String name = (String) command.getArgument(sender, "land");

        // "*" selects all lands and yields null
        @Nullable ClaimedLand land;
        // When allNonMandatory is true, "*" gets no special meaning and is looked up like any
        // other name.
        if (!allNonMandatory && name.equals("*")) {
            land = null;
        } else {
            // A name with no matching land sends the general.land-not-exist message, with the name
            // in the {land} placeholder, before throwing.
            land = database.getLandByName(name);

            if (land == null) {
                database.getSenderPlayer(sender).sendMessage("general.land-not-exist", new String[]{"{land}"}, new String[]{name});
                throw new InvalidInputException();
            }
        }

        return land;
    }

    /**
     * Raises a numeric limit permission by granting a temporary permission with the increased
     * value. It refuses targets whose current value already counts as unlimited.
     */
    private boolean givePermission(CommandSender sender, Player target, String key, int amount) {
        key = ConfigUtil.normalizeKey(key);
        // The permission node is "lands." followed by the normalized key. For example, a
        // normalized key of members gives lands.members.
        String perm = "lands." + key;

        int max = PlayerLookup.getPermissionValue(target, perm);
        // A value at Integer.MAX_VALUE is read as unlimited, so nothing is granted and false is
        // returned.
        if (max >= Integer.MAX_VALUE) {
            Messages.getInstance().send(sender, "§cPlayer§4 " + target.getName() + " §chas already unlimited " + key + ".");
            return false;
        }

        // The limit used for the grant comes from the permission limits service, replacing the
        // value read above. The earlier value only serves the unlimited check.
        max = LandsLogger.getInstance().getPermissionLimits().getLimit(target, perm).getValue();

        // The new value is the current limit plus the amount. For example, a current limit of 5
        // and an amount of 3 request a grant of 8.
        boolean success = PermissionUtil.grantTemporaryPermission(target, perm, max, amount + max);
        // When the grant reports failure, the reply adds a hint about the permission-plugin
        // command setting in the configuration.
        Messages.getInstance().send(sender, ChatColor.GRAY + "Giving player " + target.getName() + " " + amount + " " + key + "." + (success ? "" : " If this action doesn't have any effect, please make sure you set your permission plugin commands correctly in config: command.permission-plugin"));
        return success;
    }

    /**
     * Checks for a hologram provider. When there is none, it tells the sender and returns false,
     * so callers can stop before parsing arguments.
     */
    private boolean hasHologramProvider(CommandSender sender) {
        if (LandsLogger.getInstance().getHologramProvider() == null) {
            Messages.getInstance().send(sender, ChatColor.RED + "You don't have any supported hologram provider installed.");
            return false;
        }

        return true;
    }

}
