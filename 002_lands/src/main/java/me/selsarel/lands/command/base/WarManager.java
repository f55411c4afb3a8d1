/*
 * Builds the wars command node. registerCommands adds five fixed subcommands and, when the config
 * enables mutual wars, a deny subcommand. It then adds four menu actions and finally a menu
 * provider that is given this node. The attackers and defenders actions look up a war state
 * directly. The war action looks up a land first and reads the state from it, because its menu
 * also needs the land's nation. createNamed builds a renamed node that is handed this node's
 * subcommand map and recipient.
 */
package me.selsarel.lands.command.base;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.framework.command.CommandNode;
import me.selsarel.lands.framework.command.base.ArgumentContext;
import me.selsarel.lands.framework.command.recipient.CommandRecipient;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.command.war.DeclareCommand;
import me.selsarel.lands.command.war.ListCommand;
import me.selsarel.lands.command.war.InfoCommand;
import me.selsarel.lands.command.war.SpawnCommand;
import me.selsarel.lands.command.war.AdminCommand;
import me.selsarel.lands.command.war.WarDenyCommand;
import me.selsarel.lands.command.war.WarMenuProvider;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.api.war.enums.WarTeam;
import me.selsarel.lands.gui.flag.WarAwareAction;
import me.selsarel.lands.gui.war.WarCaptureRecipeMenu;
import me.selsarel.lands.gui.war.WarMenu;
import me.selsarel.lands.gui.war.team.members.WarTeamTask;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.Config;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Registers the wars subcommands. Every createMenu here returns an already completed future,
 * and a null value means no menu is opened.
 */
public class WarManager extends CommandNode {
    /**
     * Default node: the display name is "Wars" and every other name argument is "wars".
     */
    public WarManager() {
        super(Lands.getPlugin(), "Wars", "wars", "wars", "wars", false);
    }

    /**
     * Used by createNamed, where name fills both of the first two name arguments, while the last
     * two stay "wars".
     */
    public WarManager(String name, Map<String, ArgumentContext> commandMap, CommandRecipient translations) {
        super(Lands.getPlugin(), name, name, "wars", "wars", commandMap, translations);
    }

    @Override
    public CommandNode createNamed(String name) {
        // Passes this node's subcommands and recipient, so the renamed node serves the same
        // commands without registering them again.
        return new WarManager(name, getSubcommands(), getRecipient());
    }

    @Override
    public void registerCommands() {
        addSubcommands(
                new DeclareCommand(),
                new ListCommand(),
                new InfoCommand(),
                new AdminCommand(),
                new SpawnCommand()
        );

        // The config flag is read each time registerCommands runs, and only a true value registers
        // WarDenyCommand.
        if (Config.getInstance().isMutualWars()) {
            addSubcommands(
                    new WarDenyCommand()
            );
        }

        addActions(
                new WarAwareAction("attackers", "war_lands") {
                    @Override
                    public @NotNull CompletableFuture<FlagMenu> createMenu(@NotNull Player player, @NotNull String[] args, boolean sendMessages) {
                        // A null state means the player has no war to show; sendMessages is passed
                        // on so the lookup itself decides whether to tell the player.
                        WarState state = getWarState(player, sendMessages);

                        if (state != null) {
                            LandPlayerBase landPlayer = getPlayerData(player);
                            // The player data is passed as both of the first two arguments, and
                            // the only difference from the defenders action is WarTeam.ATTACKER.
                            return CompletableFuture.completedFuture(new WarTeamTask(landPlayer, landPlayer, state, WarTeam.ATTACKER));
                        }

                        return CompletableFuture.completedFuture(null);
                    }
                },
                new WarAwareAction("defenders", "war_lands") {
                    @Override
                    public @NotNull CompletableFuture<FlagMenu> createMenu(@NotNull Player player, @NotNull String[] args, boolean sendMessages) {
                        WarState state = getWarState(player, sendMessages);

                        if (state != null) {
                            LandPlayerBase landPlayer = getPlayerData(player);
                            return CompletableFuture.completedFuture(new WarTeamTask(landPlayer, landPlayer, state, WarTeam.DEFENDER));
                        }

                        return CompletableFuture.completedFuture(null);
                    }
                },
                new WarAwareAction("war") {
                    @Override
                    public @NotNull CompletableFuture<FlagMenu> createMenu(@NotNull Player player, @NotNull String[] args, boolean sendMessages) {
                        // Resolves the land rather than the state, because the menu subject below
                        // depends on the land's nation.
                        ClaimedLand land = getWar(player, sendMessages);

                        if (land != null) {
                            WarState state = land.getWarState();

                            if (state != null) {
                                LandPlayerBase landPlayer = getPlayerData(player);
                                NationImpl nation = land.getNation();

                                // The menu shows the nation when the land belongs to one and falls
                                // back to the land otherwise. For example, a land with no nation
                                // opens WarMenu for the land itself.
                                return CompletableFuture.completedFuture(new WarMenu(landPlayer, landPlayer, state, nation == null ? land : nation));
                            } else if (sendMessages) {
                                getPlayerData(player).sendMessage("wars.general.no-war", new String[]{"{object}"}, new String[]{land.getWarName()});
                            }
                        }

                        return CompletableFuture.completedFuture(null);
                    }
                },
                new WarAwareAction("capture-point", "war_capture_recipe") {
                    @Override
                    public @NotNull CompletableFuture<FlagMenu> createMenu(@NotNull Player player, @NotNull String[] args, boolean sendMessages) {
                        // Unlike the other actions, this one does no war lookup and always returns
                        // a non-null menu.
                        LandPlayerBase landPlayer = getPlayerData(player);
                        return CompletableFuture.completedFuture(new WarCaptureRecipeMenu(landPlayer, landPlayer));
                    }
                }
        );

        // Added after all actions, so the provider is constructed with a node that already holds
        // them.
        addSubcommands(new WarMenuProvider(this));
    }
}
