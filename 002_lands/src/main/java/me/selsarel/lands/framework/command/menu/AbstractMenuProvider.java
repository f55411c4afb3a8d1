package me.selsarel.lands.framework.command.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import me.selsarel.lands.framework.command.CommandNode;
import me.selsarel.lands.framework.command.base.ArgumentContext;
import me.selsarel.lands.framework.gui.action.ActionBase;
import me.selsarel.lands.framework.gui.holder.FlagHolder;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * The "menu" sub-command of a root: "/&lt;root&gt; menu" (or the root alone) opens the main menu,
 * "/&lt;root&gt; menu &lt;action&gt; [args]" the menu of one of the root's menu actions.
 */
public abstract class AbstractMenuProvider extends ArgumentContext {

    protected final CommandNode root;

    public AbstractMenuProvider(@NotNull CommandNode root) {
        super("menu", false);
        this.root = root;
    }

    /**
     * The main menu of the player; the future completes with null when there is none to open.
     */
    protected abstract CompletableFuture<?> createMenu(Player player);

    /**
     * The menu for arguments that name no action; the future completes with null for none.
     */
    protected abstract CompletableFuture<?> createMenu(CommandSender sender, Player player, String[] args);

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
        Player player = (Player) sender;

        if (args.length == 0) {
            open(player, createMenu(player));
            return true;
        }

        ActionBase action = root.getAction(args[0]);

        if (action != null) {
            open(player, action.createMenu(player, Arrays.copyOfRange(args, 1, args.length), true));
        } else {
            open(player, createMenu(sender, player, args));
        }

        return true;
    }

    @Override
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!(sender instanceof Player) || args.length == 0 || !canUse(sender, false)) {
            return new ArrayList<>();
        }

        if (args.length == 1) {
            return filter(args[0], root.getActionNames());
        }

        ActionBase action = root.getAction(args[0]);
        List<String> completions = action == null ? null : action.tabComplete((Player) sender, Arrays.copyOfRange(args, 1, args.length));
        return completions == null ? new ArrayList<>() : completions;
    }

    /**
     * Opens the menu once it is created, on the server thread.
     */
    protected void open(@NotNull Player player, @NotNull CompletableFuture<?> future) {
        future.thenAccept(menu -> {
            if (menu instanceof FlagHolder<?, ?, ?, ?> holder) {
                if (Bukkit.isPrimaryThread()) {
                    holder.open();
                } else {
                    Bukkit.getScheduler().runTask(root.getPlugin(), holder::open);
                }
            }
        }).exceptionally(error -> {
            root.getPlugin().getLogger().log(Level.WARNING, "Failed to open the menu of " + player.getName(), error);
            return null;
        });
    }
}
