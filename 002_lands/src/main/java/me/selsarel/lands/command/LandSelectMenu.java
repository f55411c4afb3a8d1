package me.selsarel.lands.command;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.framework.LandsLogger;
import me.selsarel.lands.framework.command.MenuContext;
import me.selsarel.lands.framework.command.menu.AbstractSelectMenu;
import me.selsarel.lands.framework.gui.menu.FlagHolder;
import me.selsarel.lands.command.wars.MenuFactory;
import me.selsarel.lands.Lands;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LandSelectMenu extends AbstractSelectMenu {

    public LandSelectMenu(MenuContext ctx) {
        super(ctx);
    }

    /**
     * Loads player data asynchronously. Exactly one land opens that land's menu directly, no lands
     * open the select menu, and several open the land list. In the one-land and many-land cases
     * the select menu is set as parent so going back leads there. On failure the error is logged
     * and the future completes with null.
     */
    public static CompletableFuture<? extends FlagHolder<?, ?, ?, ?>> buildMenu(LandPlayerBase landPlayer, UUID uid) {
        return Lands.getPlugin().getDatabase().getPlayerDataAsync(uid).thenApply(lands -> {
            if (lands.lands.size() == 1) {
                FlagHolder menu = MenuFactory.createLandMenu(landPlayer, lands, (ClaimedLand) lands.lands.iterator().next(), false);
                menu.setParentMenu(MenuFactory.createSelectMenu(landPlayer, lands));
                return menu;
            }

            if (lands.lands.isEmpty()) {
                return MenuFactory.createSelectMenu(landPlayer, lands);
            }

            FlagHolder menu = MenuFactory.createLandListMenu(landPlayer, lands);
            menu.setParentMenu(MenuFactory.createSelectMenu(landPlayer, lands));
            return menu;
        }).exceptionally(ex -> {
            LandsLogger.error("Failed to init menu", ex);
            return null;
        });
    }

    @Override
    protected CompletableFuture<? extends FlagHolder<?, ?, ?, ?>> createMenu(Player player) {
        return buildMenu(Lands.getPlugin().getDatabase().getLandPlayer(player), player.getUniqueId());
    }

    @Override
    protected CompletableFuture<? extends FlagHolder<?, ?, ?, ?>> createMenu(CommandSender sender, Player context, String[] args) {
        // This overload always completes with a null menu.
        return CompletableFuture.completedFuture(null);
    }
}
