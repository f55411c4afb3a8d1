/*
 * Builds the root nations command, which registers the text subcommands and the menu actions that
 * open nation screens, and can copy itself under another key. Each menu action fetches the
 * player's data, resolves a nation where it needs one, and returns an already-completed future.
 * That future holds either the menu or null when no nation was found. createNamed hands this
 * node's subcommand map and recipient to the copy rather than registering anything again.
 */
package me.selsarel.lands.command.base;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.command.nation.AcceptCommand;
import me.selsarel.lands.command.nation.ChatCommand;
import me.selsarel.lands.command.nation.CreateCommand;
import me.selsarel.lands.command.nation.DeleteCommand;
import me.selsarel.lands.command.nation.DenyCommand;
import me.selsarel.lands.command.nation.InfoCommand;
import me.selsarel.lands.command.nation.LeaveCommand;
import me.selsarel.lands.command.nation.LevelCommand;
import me.selsarel.lands.command.nation.ListCommand;
import me.selsarel.lands.command.nation.MenuCommand;
import me.selsarel.lands.command.RenameCommand;
import me.selsarel.lands.command.nation.NationCommand;
import me.selsarel.lands.command.nation.SetCapitalCommand;
import me.selsarel.lands.command.nation.SpawnCommand;
import me.selsarel.lands.command.nation.TopCommand;
import me.selsarel.lands.command.nation.TrustCommand;
import me.selsarel.lands.command.nation.UntrustCommand;
import me.selsarel.lands.relations.PlayerRelationCommand;
import me.selsarel.lands.command.argument.NationArguments;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.levels.LevelManager;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.command.CommandNode;
import me.selsarel.lands.framework.command.base.ArgumentContext;
import me.selsarel.lands.framework.command.recipient.CommandRecipient;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.gui.flag.WarAwareAction;
import me.selsarel.lands.gui.nation.NationEffectsMenu;
import me.selsarel.lands.gui.nation.NationLandsMenu;
import me.selsarel.lands.gui.membership.LevelProgressMenu;
import me.selsarel.lands.gui.nation.NationMenu;
import me.selsarel.lands.gui.nation.NationTaxItem;
import me.selsarel.lands.gui.admin.relations.RelationsMenu;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NationsCommand extends CommandNode {

    public NationsCommand() {
        super(Lands.getPlugin(), "Nations", "nations", "nations", "nations", false);
    }

    /**
     * Used by createNamed: the given key fills both name fields, while the remaining identifiers
     * stay fixed to "nations".
     */
    public NationsCommand(String key, Map<String, ArgumentContext> subcommands, CommandRecipient recipient) {
        super(Lands.getPlugin(), key, key, "nations", "nations", subcommands, recipient);
    }

    @Override
    public CommandNode createNamed(String key) {
        return new NationsCommand(key, this.getSubcommands(), this.getRecipient());
    }

    @Override
    public void registerCommands() {
        // These fourteen subcommands are always registered; those added below depend on settings
        // read at registration time.
        addSubcommands(new CreateCommand(),
                new TrustCommand(),
                new AcceptCommand(),
                new DenyCommand(),
                new UntrustCommand(),
                new SpawnCommand(),
                new LeaveCommand(),
                new DeleteCommand(),
                new RenameCommand(),
                new SetCapitalCommand(),
                new ChatCommand(),
                new InfoCommand(),
                new ListCommand(),
                new TopCommand());

        // Relation commands exist only when relations are enabled in the config; changing the
        // setting later does not add or remove them here.
        if (LandsConfig.getInstance().areRelationsEnabled()) {
            addSubcommands(new PlayerRelationCommand());
        }

        // When nation levels are disabled, no level subcommand is added, though the level menu
        // action further down is still registered.
        if (LevelManager.nationEnabled) {
            addSubcommands(new LevelCommand());
        }

        // Each action builds its menu synchronously and wraps it in a completed future; a null
        // inside the future signals that no menu was produced.
        addActions(new WarAwareAction("relations") {
                  @Override
                  public @NotNull CompletableFuture<FlagMenu> createMenu(@NotNull Player player, @NotNull String[] args, boolean bedrock) {
                      LandPlayerBase landPlayer = getPlayerData(player);
                      // The first argument, if present, names the nation. With no arguments, null
                      // is passed and getNation decides from the player alone, returning null when
                      // nothing applies.
                      NationImpl nation = NationCommand.getNation(landPlayer, null, args.length == 0 ? null : args[0]);
                      return CompletableFuture.completedFuture(nation == null ? null : new RelationsMenu(landPlayer, landPlayer, nation));
                  }
              },
                new WarAwareAction("nation") {

                    @Override
                    public @NotNull CompletableFuture<FlagMenu> createMenu(@NotNull Player player, @NotNull String[] args, boolean bedrock) {
                        LandPlayerBase landPlayer = getPlayerData(player);
                        NationImpl nation = NationCommand.getNation(landPlayer, null, args.length == 0 ? null : args[0]);
                        return CompletableFuture.completedFuture(nation == null ? null : new NationMenu(landPlayer, landPlayer, nation));
                    }

                    @Override
                    public @Nullable List<String> tabComplete(Player player, String[] args) {
                        // Only args[0] is filtered against candidate names; with no arguments null
                        // is returned and no suggestions are offered.
                        if (args.length > 0) {
                            // Holders of nations.admin.nation_edit get every nation command name,
                            // while everyone else gets only the names held in their own player
                            // data.
                            if (player.hasPermission("nations.admin.nation_edit")) {
                                return NationCommandBase.filter(
                                        args[0],
                                        NationArguments.getCommandNames());

                            } else {
                                return NationCommandBase.filter(
                                        args[0],
                                        Lands.getPlugin().getDatabase().getLandPlayer(player).getNationCmdNames());
                            }
                        }

                        return null;
                    }
                },
                new WarAwareAction("all-nations", "all") {

                    @Override
                    public @NotNull CompletableFuture<? extends FlagHolder<?, ?, ?, ?>> createMenu(@NotNull Player player, @NotNull String[] args, boolean bedrock) {
                        LandPlayerBase landPlayer = getPlayerData(player);
                        // Unlike the other actions, this one needs no nation: it lists all nations
                        // in the order given by the sorting task's sorter for Nation.
                        return CompletableFuture.completedFuture(new me.selsarel.lands.gui.membership.NationMenu(landPlayer, landPlayer, Lands.getPlugin().getSortingTask().getSorter(Nation.class)));
                    }

                },
                new WarAwareAction("effects", "nation_effects") {
                    @Override
                    public @NotNull CompletableFuture<FlagMenu> createMenu(@NotNull Player player, @NotNull String[] args, boolean bedrock) {
                        // getLand comes from WarAwareAction and yields a nation here; when it
                        // returns null, the action ends with an empty future before player data is
                        // fetched.
                        NationImpl land = getLand(player, bedrock);
                        if (land == null) {
                            return CompletableFuture.completedFuture(null);
                        }

                        LandPlayerBase landPlayer = getPlayerData(player);
                        return CompletableFuture.completedFuture(new NationEffectsMenu(landPlayer, landPlayer, land));
                    }
                },
                new WarAwareAction("lands", "nation_lands") {
                    @Override
                    public @NotNull CompletableFuture<FlagMenu> createMenu(@NotNull Player player, @NotNull String[] args, boolean bedrock) {
                        NationImpl land = getLand(player, bedrock);
                        if (land == null) {
                            return CompletableFuture.completedFuture(null);
                        }

                        LandPlayerBase landPlayer = getPlayerData(player);
                        return CompletableFuture.completedFuture(new NationLandsMenu(landPlayer, landPlayer, land));
                    }
                },
                new WarAwareAction("level", "level_progress") {
                    @Override
                    public @NotNull CompletableFuture<FlagMenu> createMenu(@NotNull Player player, @NotNull String[] args, boolean bedrock) {
                        NationImpl land = getLand(player, bedrock);
                        if (land == null) {
                            return CompletableFuture.completedFuture(null);
                        }

                        LandPlayerBase landPlayer = getPlayerData(player);
                        return CompletableFuture.completedFuture(new LevelProgressMenu(landPlayer, landPlayer, land));
                    }
                },
                new WarAwareAction("taxes") {
                    @Override
                    public @NotNull CompletableFuture<FlagMenu> createMenu(@NotNull Player player, @NotNull String[] args, boolean bedrock) {
                        // Same guard as the other nation menus: with no resolvable nation, no tax
                        // menu is built.
                        NationImpl nation = getLand(player, bedrock);
                        if (nation == null) {
                            return CompletableFuture.completedFuture(null);
                        }

                        LandPlayerBase landPlayer = getPlayerData(player);
                        return CompletableFuture.completedFuture(new NationTaxItem(landPlayer, landPlayer, nation));
                    }
                }
        );

        // Added after all actions and given this node itself as its argument.
        addSubcommands(new MenuCommand(this));
    }

}
