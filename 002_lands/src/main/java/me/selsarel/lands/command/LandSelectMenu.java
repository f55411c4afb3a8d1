/*
 * Builds the lands menu a player sees, choosing it by how many lands the target player belongs to.
 * Player data loads asynchronously, and the thenApply step picks the menu. One land opens that
 * land's menu directly, no lands opens the main menu, and several open a land list form. In the
 * one-land and several-land cases the main menu is set as the parent menu. Bedrock viewers get
 * forms instead of inventory menus.
 */
package me.selsarel.lands.command;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.command.CommandNode;
import me.selsarel.lands.framework.command.menu.AbstractMenuProvider;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.bedrock.player.forms.LandSelectForm;
import me.selsarel.lands.gui.member.MainMenu;
import me.selsarel.lands.gui.menu.lands.list.player.PlayerLandsForm;
import me.selsarel.lands.command.base.LandArguments;
import me.selsarel.lands.Lands;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LandSelectMenu extends AbstractMenuProvider {

    public LandSelectMenu(CommandNode ctx) {
        super(ctx);
    }

    /**
     * landPlayer is the viewer used for menus and messages, while uid selects whose lands are
     * loaded; the two can differ.
     */
    public static CompletableFuture<? extends FlagHolder<?, ?, ?, ?>> buildMenu(LandPlayerBase landPlayer, UUID uid) {
        return Lands.getPlugin().getDatabase().getPlayerAsync(uid).<FlagHolder<?, ?, ?, ?>>thenApply(lands -> {
            // Exactly one land skips the list, so a player in a single land goes straight to that
            // land's menu.
            if (lands.lands.size() == 1) {
                FlagHolder menu = LandArguments.create(landPlayer, lands, lands.lands.iterator().next(), false);
                menu.setParentMenu(createSelectMenu(landPlayer, lands));
                return menu;
            }

            // An empty land set has nothing to list, so the main menu itself is returned with no
            // parent.
            if (lands.lands.isEmpty()) {
                return createSelectMenu(landPlayer, lands);
            }

            FlagHolder menu = isBedrock(landPlayer) ? new LandSelectForm(landPlayer, lands) : new PlayerLandsForm(landPlayer, lands);
            menu.setParentMenu(createSelectMenu(landPlayer, lands));
            return menu;
        }).exceptionally(ex -> {
            LandsLogger.error("Failed to init menu", ex);
            return null;
        });
    }

    // Bedrock players get forms instead of inventory menus.
    private static boolean isBedrock(LandPlayerBase landPlayer) {
        return LandsLogger.getPlugin().getFormsHandler().isBedrockPlayer(landPlayer.getPlayer());
    }

    // The player's main menu, the main form for a Bedrock player.
    private static FlagHolder<?, ?, ?, ?> createSelectMenu(LandPlayerBase landPlayer, LandPlayerBase lands) {
        return isBedrock(landPlayer) ? new me.selsarel.lands.gui.main.MainMenu(landPlayer, lands) : new MainMenu(landPlayer, lands);
    }

    @Override
    protected CompletableFuture<? extends FlagHolder<?, ?, ?, ?>> createMenu(Player player) {
        return buildMenu(Lands.getPlugin().getDatabase().getLandPlayer(player), player.getUniqueId());
    }

    @Override
    protected CompletableFuture<? extends FlagHolder<?, ?, ?, ?>> createMenu(CommandSender sender, Player context, String[] args) {
        return CompletableFuture.completedFuture(null);
    }
}
