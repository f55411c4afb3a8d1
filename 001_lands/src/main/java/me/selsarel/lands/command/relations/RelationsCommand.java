/*
 * Builds the relations command tree: the bare command opens a relations menu, "allies" and
 * "enemies" open a list page, and their "add" and "remove" subcommands change a relation.
 * Subclasses decide whose relations are managed by implementing findTargetHolder. Every handler
 * calls it first and stops when it returns null. The add and remove handlers parse the target, run
 * RelationUtils.checkRelationAccess, and then delegate to RelationUtils. The remove argument
 * tab-completes from the current allies or enemies of the same resolved holder.
 */
package me.selsarel.lands.command.relations;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.nation.argument.CommandArgumentType;
import me.selsarel.lands.framework.command.base.AbstractCommand;
import me.selsarel.lands.framework.command.base.argument.ClaimFlag;
import me.selsarel.lands.framework.command.base.argument.ClaimFlagRef;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.gui.admin.relations.RelationsMenu;
import me.selsarel.lands.gui.list.RelationPage;
import me.selsarel.lands.holder.AbstractMemberHolder;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RelationsCommand extends LandCommand {
    /**
     * Limited to players, because every handler works from the sender's player data.
     */
    public RelationsCommand() {
        super("relations", true);
        setPlayerOnly(true);
    }

    /**
     * Resolve the holder whose relations are managed by this command.
     * For LandRelationsCommand: the land the player can edit.
     * For NationRelationsCommand: the nation of the player.
     *
     * @param playerData player executing the command
     * @param message    whether to send error messages to the player
     * @return resolved holder, or null if it can't be resolved
     */
    protected abstract @Nullable AbstractMemberHolder findTargetHolder(PlayerLandData playerData, boolean message);

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] strings) {
        PlayerLandData playerData = plugin.getSenderData(sender);

        // Message is true so the player is told why no holder was found; a null result ends the
        // command with false.
        AbstractMemberHolder relationOwner = findTargetHolder(playerData, true);

        if (relationOwner == null) {
            return false;
        }

        new RelationsMenu(playerData, playerData, relationOwner).open();
        return true;
    }

    /**
     * Handle relation command to add or remove a relation (allies/enemies)
     */
    protected boolean handleRelationCommand(LandCommand landCommand, PlayerLandData playerData, String[] args, boolean allies, boolean add) {
        // holder:  the land/nation whose relations are being modified
        AbstractMemberHolder holder = findTargetHolder(playerData, true);

        // The holder is resolved before the target is parsed, so a player without a land or nation
        // stops here.
        if (holder == null) {
            return false;
        }

        AbstractMemberHolder target;

        try {
            // Argument 0 is the target. The cast relies on the registered argument yielding an
            // AbstractMemberHolder; for "remove", that value is the result of parseValue below.
            target = (AbstractMemberHolder) landCommand.parseArgument(playerData.getCommandSender(), args, 0);
        } catch (InvalidInputException ignored) {
            // Input that can't be parsed ends the command with false, and no relation is touched.
            return false;
        }

        // Check if user has permission and whether holder is available
        if (RelationUtils.checkRelationAccess(holder, playerData, true) != RelationUtils.RelationCheckResult.SUCCESS) {
            // Any result other than SUCCESS stops the change. The checks run in this order: nation
            // ownership (MANAGED_BY_NATION), the WAR_MANAGE role flag (NO_ACCESS), then an active
            // war (WAR).
            return false;
        }

        if (add) {
            // addAlly returns the invite, or null when it refuses, so success means an invite was
            // made. addEnemy returns its own boolean, which is also true when it revoked a pending
            // enemy offer.
            return allies ? RelationUtils.addAlly(playerData, holder, target) != null : RelationUtils.addEnemy(playerData, holder, target);
        } else {
            // removeAlly is true when an alliance was removed or an offer revoked. removeEnemy
            // returns the peace offer, so null (the two are not enemies) counts as failure.
            return allies ? RelationUtils.removeAlly(playerData, holder, target) : RelationUtils.removeEnemy(playerData, holder, target) != null;
        }
    }

    @Override
    protected void registerSubCommands() {
        // One pass per relation kind. The allies flag is captured by every anonymous command built
        // in the pass, so each subtree is fixed to allies or to enemies.
        for (String name : new String[]{"allies", "enemies"}) {
            boolean allies = name.equals("allies");

            LandCommand alliesCommand = new LandCommand(name, false) {
                @Override
                public boolean execute(@NotNull CommandSender sender, @NotNull String[] strings) {
                    PlayerLandData playerData = plugin.getSenderData(sender);
                    AbstractMemberHolder relationOwner = findTargetHolder(playerData, true);

                    if (relationOwner == null) {
                        return false;
                    }

                    // Opens the holder's allies or enemies list, chosen by the captured flag.
                    new RelationPage(playerData, playerData, relationOwner, allies ? RelationPage.RelationType.ALLIES : RelationPage.RelationType.ENEMIES, false).open();

                    return true;
                }
            };

            alliesCommand.setHasSubCommands(true);
            // relations <allies|enemies> add <target>
            alliesCommand.addSubCommands(new LandCommand("add", false) {
                                             @Override
                                             public boolean execute(@NotNull CommandSender sender, @NotNull String[] strings) {
                                                 PlayerLandData playerData = plugin.getSenderData(sender);
                                                 // Passes true for add; the shared handler chooses
                                                 // between ally and enemy from the captured flag.
                                                 return handleRelationCommand(this, playerData, strings, allies, true);
                                             }
                                         }.addArguments(new ClaimFlagRef(CommandArgumentType.NATION)),
                    // relations <allies|enemies> remove <target>
                    new LandCommand("remove", false) {
                        @Override
                        public boolean execute(@NotNull CommandSender sender, @NotNull String[] strings) {
                            PlayerLandData playerData = plugin.getSenderData(sender);
                            return handleRelationCommand(this, playerData, strings, allies, false);
                        }
                    }.addArguments(new ClaimFlagRef(new ClaimFlag(allies ? "ally" : "enemy") {
                                // relations <allies|enemies> remove <tab complete this>
                                @Override
                                public @Nullable List<String> tabComplete(@NotNull AbstractCommand command, @Nullable Player player, @NotNull String[] strings, int i, @NotNull String s) {
                                    // A player is needed to resolve the holder, so completion for
                                    // any other sender returns null.
                                    if (player != null) {
                                        PlayerLandData playerData = RelationsCommand.this.plugin.getPlayerData(player);

                                        // holder: for tab completion, use the same resolution as the main commands
                                        AbstractMemberHolder holder = findTargetHolder(playerData, false);

                                        // Resolving with message false keeps tab completion
                                        // silent. The suggestions are the command names of the
                                        // holder's current allies or enemies, passed through
                                        // filterByPrefix with the typed text s.
                                        if (holder != null) {
                                            return LandCommand.filterByPrefix(s, (allies ? holder.getAllies() : holder.getEnemies()).stream().map(AbstractMemberHolder::getCMDName).collect(Collectors.toList()));
                                        }
                                    }

                                    // Reached when there is no player or no holder, so nothing is
                                    // suggested.
                                    return null;
                                }

                                @Override
                                public Object parseValue(@NotNull AbstractCommand command, @Nullable Player player, @NotNull String[] strings, int i, @NotNull String s) {
                                    // requireNonNull turns an unknown name into a
                                    // NullPointerException instead of passing null on to the
                                    // handler's cast.
                                    return Objects.requireNonNull(RelationsCommand.this.plugin.getTargetHolder(s));
                                }
                            }
                    )));

            // Attaches this kind's subtree only after its add and remove children are set up.
            addSubCommands(alliesCommand);
        }
    }
}
