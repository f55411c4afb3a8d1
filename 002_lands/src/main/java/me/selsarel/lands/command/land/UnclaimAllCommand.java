/*
 * Removes every claimed chunk of the land given by the player's LAND_CLAIM flag result. execute
 * reserves the UNCLAIM_ALL action and releases it once unclaimAll's future settles. unclaimAll
 * rejects the request during a war unless the player holds the bypass permission, asks for
 * confirmation and fires a cancellable event. Camps are then deleted whole. Other lands have each
 * world container deleted, and the code counts how many free chunks went away. After all
 * deletions, it passes a cashback based on the drop in owned chunks to the economy, returns
 * claim-block items if enabled, and sends the success message.
 */
package me.selsarel.lands.command.land;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.framework.util.ItemUtil;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.api.applicationframework.cache.NodeType;
import me.selsarel.lands.api.events.ChunkDeleteEvent;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.events.land.claiming.LandUnclaimAllEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.items.ItemType;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.impl.blockcoord.chunk.LandChunkCoord;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.util.ChunkCosts;
import me.selsarel.lands.util.ItemUtils;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class UnclaimAllCommand extends NationCommandBase {

    public UnclaimAllCommand() {
        super("unclaimall", false);

        // Registers the confirm argument that command.confirm reads in unclaimAll.
        addArguments(ArgumentRegistry.CONFIRM);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        LandPlayerBase player = database.getLandPlayer((Player) sender);
        // Stops here if the action cannot be started, so a second unclaim-all cannot overlap a
        // running one.
        if (player.tryStartAction(ActionType.UNCLAIM_ALL).failed(player)) {
            return false;
        }

        // setCurrentAction runs after success or failure, so the action is always released; errors are
        // only logged.
        unclaimAll(this, player, args).handle((b,e) -> {
            if (e != null) {
                LandsLogger.logError("Failed to handle unclaim all", e);
            }
            player.setCurrentAction(ActionType.UNCLAIM_ALL);
            return null;
        });

        return true;
    }

    public static CompletableFuture<Boolean> unclaimAll(NationCommandBase command, LandPlayerBase player, String[] args) {
        LandResult result = player.getFlagResult(Flags.LAND_CLAIM);
        if (result.failed(player)) {
            return CompletableFuture.completedFuture(false);
        }

        ClaimedLand area = (ClaimedLand) result.getValue();

        // check war
        WarState state = area.getWarState();
        Player bukkitPlayer = player.getPlayer();
        // Any non-null war state blocks the unclaim unless the player has
        // lands.bypass.war.unclaim.
        if (state != null && !bukkitPlayer.hasPermission("lands.bypass.war.unclaim")) {
            player.sendMessage("war", new String[]{"{object}", "{enemy}"},
                    new String[]{area.getColorName(), state.getEnemy(area).getWarName()}
            );
            return CompletableFuture.completedFuture(false);
        }

        if (!command.confirm(bukkitPlayer, args, new String[]{"{land}"}, new String[]{area.getColorName()})) {
            return CompletableFuture.completedFuture(false);
        }

        if (EventManager.callEvent(new LandUnclaimAllEvent(area, player))) {
            return CompletableFuture.completedFuture(false);
        }

        // handle camp
        if (area.getLandType() == LandType.CAMP) {
            // Camps are handed to DeleteCommand.deleteLandOrArea and its future is returned as is.
            // No cashback or item refund is calculated here.
            return DeleteCommand.deleteLandOrArea(player, (LandHolder) area);
        }

        // The chunk count is taken before any deletion, so the cashback sees the full drop. For
        // example, 12 before and 0 after compares 12 with 0.
        int previousChunks = area.getOwnedChunkCount();
        // The thenRun callbacks of different containers may complete on different threads, so the
        // count is atomic.
        AtomicInteger refundCount = new AtomicInteger();
        Collection<CompletableFuture<Void>> futures = new ArrayList<>();

        for (LandContainer wc : area.getWorldContainers()) {
            // Copies the free chunks into a new list before deletion, so removeAll below changes
            // only this copy.
            Collection<LandChunkCoord> freeAreas = wc.getChunkValues().stream().filter(LandChunkCoord::isWasFree).collect(Collectors.toList());
            futures.add(wc.deleteContainer(player, DeleteReason.DEFAULT, ChunkDeleteEvent.UnclaimType.ALL, true, NodeType.SENDER, true)
                    .thenRun(() -> {
                        // count the free areas that were removed by the deletion
                        freeAreas.removeAll(wc.getChunkValues());
                        refundCount.addAndGet(freeAreas.size());
                    })
                    .exceptionally(e -> {
                        LandsLogger.logError("Error while container deletion", e);
                        return null;
                    })
            );
        }

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(v -> {
            double cashback = ChunkCosts.getCashback(bukkitPlayer, previousChunks, area.getOwnedChunkCount(), true);
            Lands.getPlugin().getEconomy().charge(bukkitPlayer, cashback, area);

            if (LandsConfig.getInstance().isClaimRefundEnabled()) {
                // Returns one claim block per free chunk removed, using the count gathered across
                // all containers.
                ItemUtil.returnItems(bukkitPlayer.getInventory(), ItemUtils.createItem(ItemType.CLAIM_BLOCK, player), refundCount.get());
            }

            player.sendMessage("unclaim.all.success", new String[]{"{back}", "{land}"}, new String[]{NumberFormatter.format(cashback), area.getColorName()});
            return true;
        });
    }
}
