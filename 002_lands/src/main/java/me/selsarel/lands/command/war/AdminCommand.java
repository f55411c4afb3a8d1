/*
 * Adds a "wars admin" command group, guarded by the "wars.admin.command" permission string, with
 * two subcommands that act on any holder. "end" removes a holder's war state with no winner, and
 * "start" forces a war between two holders without the relation, shield, hour or requirement
 * checks that DeclareCommand performs. Each subcommand reads its arguments by position through
 * parseArgument. The index it asks for matches the order of the ArgumentRegistry entries given to
 * its addArguments call, so reordering either one changes which value is read. Any parse failure
 * ends the subcommand with false.
 */
package me.selsarel.lands.command.war;

import java.sql.Timestamp;
import java.util.Objects;

import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.command.argument.InputArguments;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.war.declaration.UnilateralWarDeclaration;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class AdminCommand extends me.selsarel.lands.command.war.WarCommand {

    public AdminCommand() {
        super("admin", "wars.admin.command", true);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
        // The group has no action of its own; all work happens in the subcommands registered
        // below.
        return false;
    }

    @Override
    protected void registerSubCommands() {
        this.addSubCommands(new NationCommandBase("end", true) {
            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                AbstractMemberHolder holder;

                try {
                    // Index 0 is the single HOLDER argument registered for "end"; the cast relies
                    // on that argument producing an AbstractMemberHolder.
                    holder = (AbstractMemberHolder) parseArgument(sender, args, 0);
                } catch (InvalidInputException e) {
                    return false;
                }

                WarState state = holder.getWarState();
                if (state == null) {
                    Messages.getInstance().send(sender, ChatColor.RED + holder.getWarName() + ChatColor.GRAY + " does not have an upcoming or active war.");
                    return false;
                } else {
                    // delete() completes later, so the success message is sent only once the
                    // deletion has finished. A failure is only logged and the sender gets no
                    // reply, while the command has already returned true below.
                    state.delete().thenRun(() -> Messages.getInstance().send(sender, ChatColor.GRAY + "You successfully stopped the war of " + holder.getWarName() + ChatColor.GRAY + " without any winner and reward.")).exceptionally(throwable -> {
                        LandsLogger.error("Failed to delete war state", throwable);
                        return null;
                    });
                    return true;
                }
            }
        }.addArguments(new ArgumentRegistry(InputArguments.HOLDER)), new NationCommandBase("start", true) {
            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                AbstractMemberHolder holder;

                try {
                    // Indexes 0 to 3 follow the registration order below: attacker holder, target
                    // holder, tribute as a DOUBLE, and preparation time as a LONG.
                    holder = (AbstractMemberHolder) parseArgument(sender, args, 0);
                } catch (InvalidInputException e) {
                    return false;
                }

                AbstractMemberHolder target;
                try {
                    target = (AbstractMemberHolder) parseArgument(sender, args, 1);
                } catch (InvalidInputException e) {
                    return false;
                }

                Double tribute;
                try {
                    tribute = (Double) parseArgument(sender, args, 2);
                } catch (InvalidInputException e) {
                    return false;
                }

                Long preparationTime;
                try {
                    preparationTime = (Long) parseArgument(sender, args, 3);
                } catch (InvalidInputException e) {
                    return false;
                }

                // Both sides are checked, and the first one that already has a war stops the
                // command with a hint naming the matching "end" command.
                for (AbstractMemberHolder current : new AbstractMemberHolder[]{holder, target}) {
                    if (current.getWarState() != null) {
                        Messages.getInstance().send(sender, ChatColor.RED + current.getWarName() + ChatColor.GRAY + " already has an active or upcoming war. You can end it by executing: /wars admin end " + current.getCMDName());
                        return false;
                    }
                }

                // The declaration is stamped with the current time and the given preparation time.
                // A preparation time below 1, such as 0, starts the war at once, while for example
                // 600 goes through declare() and saveAndActivate() and reports the time left.
                UnilateralWarDeclaration declaration = new UnilateralWarDeclaration(holder, target, tribute, new Timestamp(System.currentTimeMillis()), preparationTime);
                if (declaration.getPreparationTime() < 1L) {
                    declaration.start();
                    Messages.getInstance().send(sender, ChatColor.GRAY + "Forcefully started a war between " + holder.getWarName() + ChatColor.GRAY + " and " + target.getWarName() + ChatColor.GRAY + ".");
                } else {
                    // declare is called with no declaring player. If it returns null,
                    // requireNonNull throws a NullPointerException with "expected declaration"
                    // before anything is saved.
                    Objects.requireNonNull(declaration.declare((LandPlayerBase) null), "expected declaration").saveAndActivate();
                    Messages.getInstance().send(sender, ChatColor.GRAY + "Forcefully declared a war between " + holder.getWarName() + ChatColor.GRAY + " and " + target.getWarName() + ChatColor.GRAY + ". It will start in: " + TimeFormatter.format(database.getSenderPlayer(sender), declaration.getTimeLeft()));
                }

                return true;
            }
        }.addArguments(new ArgumentRegistry(InputArguments.HOLDER), new ArgumentRegistry(InputArguments.HOLDER), new ArgumentRegistry(CommandArgument.DOUBLE, "tribute"), new ArgumentRegistry(CommandArgument.LONG, "preparation_time")));
    }
}
