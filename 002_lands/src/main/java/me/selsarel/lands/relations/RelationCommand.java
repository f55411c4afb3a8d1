/*
 * Base of the relations command, where each subclass chooses through findHolder which member
 * holder the player acts for, and every path runs through that choice. The bare command opens the
 * relations menu, and the allies and enemies subcommands open a filtered menu. Their add and
 * remove children parse a target holder, run the shared access check and then call
 * RelationActions. When a change goes through, the holder is saved and published first and the
 * target only after that completes. A null holder at any step ends the command with false.
 */
package me.selsarel.lands.relations;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.command.argument.InputArguments;
import me.selsarel.lands.framework.command.base.ArgumentContext;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.gui.membership.RelationMenu;
import me.selsarel.lands.gui.admin.relations.RelationsMenu;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RelationCommand extends NationCommandBase {

    public RelationCommand() {
        super("relations", true);
        setSelfExecutable(true);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        LandPlayerBase owner = database.getSenderPlayer(sender);
        AbstractMemberHolder holder = findHolder(owner, true);

        // A null holder stops the command before any menu opens.
        if (holder == null) {
            return false;
        }

        new RelationsMenu(owner, owner, holder).open();
        return true;
    }

    /**
     * Resolves the holder whose relations are shown or changed.
     *
     * @param owner the player the command runs as
     * @param check true when running a command, false for tab completion
     */
    @Nullable
    protected abstract AbstractMemberHolder findHolder(LandPlayerBase owner, boolean check);

    /**
     * Shared by add and remove for both allies and enemies: allied picks alliance or enmity, and
     * add picks the direction. The order is holder, then target parsing, then the access check, so
     * no relation method runs for an unparseable target or an unmanageable holder.
     */
    protected boolean runRelationChange(NationCommandBase command, LandPlayerBase owner, String[] args, boolean allied, boolean add) {
        AbstractMemberHolder holder = findHolder(owner, true);

        if (holder == null) {
            return false;
        }

        AbstractMemberHolder target;

        try {
            // The first argument is parsed through the calling subcommand's own registered
            // argument, and an InvalidInputException ends the command with false.
            target = (AbstractMemberHolder) command.parseArgument(owner.getCommandSender(), args, 0);
        } catch (InvalidInputException e) {
            return false;
        }

        // Only SUCCESS continues. Inform is true so the check can report the refusal to the
        // player.
        if (RelationActions.checkRelationAccess(holder, owner, true) != RelationActions.RelationResult.SUCCESS) {
            return false;
        }

        if (add) {
            // addAlly signals a change with a non-null invite, and addEnemy with true.
            if (allied ? (RelationActions.addAlly(owner, holder, target) != null) : RelationActions.addEnemy(owner, holder, target)) {
                // The target is saved only after the holder's save future completes. That future
                // is not awaited, so the command may return before either save finishes.
                holder.saveAndPublishToRedis().thenCompose(v -> target.saveAndPublishToRedis());
                return true;
            }
        } else {
            // removeAlly signals a change with true, and removeEnemy with a non-null invite.
            if (allied ? RelationActions.removeAlly(owner, holder, target) : (RelationActions.removeEnemy(owner, holder, target) != null)) {
                holder.saveAndPublishToRedis().thenCompose(v -> target.saveAndPublishToRedis());
                return true;
            }
        }

        return false;
    }

    @Override
    protected void registerSubCommands() {
        // The same tree of subcommands is built twice, once per relation type, and each anonymous
        // subcommand captures allied.
        for (String type : new String[]{"allies", "enemies"}) {
            boolean allied = type.equals("allies");

            addSubCommands(new NationCommandBase(type, false) {
                @Override
                public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                    LandPlayerBase owner = database.getSenderPlayer(sender);
                    AbstractMemberHolder holder = findHolder(owner, true);

                    if (holder == null) {
                        return false;
                    }

                    new RelationMenu(owner, owner, holder, allied ? RelationMenu.Kind.ALLIES
                            : RelationMenu.Kind.ENEMIES, false).open();
                    return true;
                }
            }.setPlayerOnly(true).addSubCommands(new NationCommandBase("add", false) {
                @Override
                public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                    // The add subcommand takes any holder through the generic HOLDER argument.
                    return runRelationChange(this, database.getSenderPlayer(sender), args, allied, true);
                }
            }.addArguments(new ArgumentRegistry(InputArguments.HOLDER)), new NationCommandBase("remove", false) {
                @Override
                public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                    // The remove subcommand uses the custom holder argument below, so completion
                    // offers only existing relations.
                    return runRelationChange(this, database.getSenderPlayer(sender), args, allied, false);
                }
            }.addArguments(new ArgumentRegistry(new CommandArgument("holder") {

                @Override
                @Nullable
                public List<String> complete(ArgumentContext context, @Nullable Player player, @NotNull String[] arguments, int argumentIndex, @NotNull String input) {
                    // Null is returned when there is no player or no holder.
                    if (player != null) {
                        // Suggest the holder's current allies or enemies.
                        AbstractMemberHolder holder = findHolder(database.getLandPlayer(player), false);

                        // findHolder gets check false here, which marks tab completion rather than
                        // a command run.
                        if (holder != null) {
                            // Suggestions are the command names of current allies or enemies,
                            // narrowed by filter against the typed input.
                            return NationCommandBase.filter(input, (allied ? holder.getAllies() : holder.getEnemies()).stream().map(AbstractMemberHolder::getCMDName).collect(Collectors.toList()));
                        }
                    }

                    return null;
                }

                // Parsing accepts any land or nation name, not only current relations; removeAlly
                // or removeEnemy then reports when no relation exists.
                @Override
                public Object parse(ArgumentContext context, @Nullable Player player, @NotNull String[] arguments, int argumentIndex, @NotNull String input) {
                    // requireNonNull throws when no land or nation has the typed name.
                    return Objects.requireNonNull(database.getMemberHolder(input));
                }
            }))));
        }
    }
}
