package me.selsarel.lands.framework.gui.action;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.framework.gui.holder.FlagHolder;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A menu action of a root command: "/&lt;root&gt; menu &lt;name&gt;" opens the menu it creates.
 * It is found by its name and by the key of its menu.
 */
public abstract class ActionBase {

    private final String name;
    private final String menuKey;

    /**
     * @param name    the name typed after "menu"
     * @param menuKey the key of the menu it opens, e.g. "nation_effects"
     */
    public ActionBase(@NotNull String name, @NotNull String menuKey) {
        this.name = name;
        this.menuKey = menuKey;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getMenuKey() {
        return menuKey;
    }

    /**
     * Creates the menu for the player; completes with null when there is nothing to open.
     *
     * @param args         the arguments after the action's name
     * @param sendMessages whether the player is told why no menu opens
     */
    @NotNull
    public abstract CompletableFuture<? extends FlagHolder<?, ?, ?, ?>> createMenu(@NotNull Player player, @NotNull String[] args, boolean sendMessages);

    /**
     * Suggestions for the arguments after the action's name; null for none.
     */
    @Nullable
    public List<String> tabComplete(@NotNull Player player, @NotNull String[] args) {
        return null;
    }
}
