/*
 * Delegates "help" to the parent command's help listing, or falls back to this command's own usage
 * when it has no parent.
 */
package me.selsarel.lands.framework.command.builtin;

import me.selsarel.lands.framework.command.base.ArgumentContext;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * "help": lists the other sub-commands of the command it is added to.
 */
public class HelpCommand extends ArgumentContext {

    public HelpCommand() {
        super("help", true);
        setInheritPermission(true);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
        ArgumentContext parent = getParent();

        // Without a parent there is nothing to list, so the sender gets this command's usage and
        // the call returns false.
        if (parent == null) {
            sendUsage(sender);
            return false;
        }

        parent.sendHelp(sender);
        return true;
    }
}
