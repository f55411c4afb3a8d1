/*
 * Runs the "hookedplugins" sub-command, which players and the console may use, by handing the
 * sender to the subclass's showHookedPlugins and reporting success.
 */
package me.selsarel.lands.framework.command.base;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * "hookedplugins": shows the other plug-ins that hook into this one.
 */
public abstract class SubcommandBase extends ArgumentContext {

    public SubcommandBase() {
        super("hookedplugins", true);
    }

    protected abstract void showHookedPlugins(@NotNull CommandSender sender);

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
        showHookedPlugins(sender);
        // Reports success whatever showHookedPlugins did, so handle sees every run as done.
        return true;
    }
}
