package me.selsarel.lands.framework.command.builtin;

import me.selsarel.lands.Lands;
import me.selsarel.lands.framework.command.base.ArgumentContext;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * "reload": reloads the main configuration, then whatever {@link #reload()} adds.
 */
public abstract class ReloadCommand extends ArgumentContext {

    public ReloadCommand() {
        super("reload", true);
    }

    /**
     * Reloads the files of the plug-in besides the main configuration.
     */
    protected abstract void reload();

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
        long start = System.currentTimeMillis();

        Lands.getPlugin().getConfiguration().reload();
        reload();

        sender.sendMessage(ChatColor.GRAY + "Reloaded the configuration in " + (System.currentTimeMillis() - start) + " ms.");
        return true;
    }
}
