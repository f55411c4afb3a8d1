/*
 * Unclaims every chunk of the land the player may claim for. It first checks war state unless
 * bypassed, then requires confirmation and fires a cancellable LandUnclaimAllEvent. A camp is
 * deleted entirely instead. For other lands each container unclaims its chunks asynchronously.
 * Inactive chunks are recorded before that call and compared afterwards to count item refunds in a
 * shared AtomicInteger. Once all container futures finish, the money refund is computed from the
 * inactive area count before and after. Claim-block items are added when cashback is enabled, then
 * the player is messaged and an interaction change is marked.
 */
package me.selsarel.lands.command.land;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.ChunkDeleteEvent;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.events.land.claiming.LandUnclaimAllEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.core.location.ChunkPos2;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.utils.ItemBuilder;
import me.selsarel.lands.handler.RefundCalculator;
import me.selsarel.lands.items.LandsItems;
import me.selsarel.lands.util.LandsLog;
import me.selsarel.lands.util.command.framework.argument.Argument;
import me.selsarel.lands.util.format.MoneyFormatter;
import me.selsarel.lands.util.helpers.EventHelper;
import me.selsarel.lands.util.helpers.InventoryHelper;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Command to unclaim all chunks from a land.
 * Example: /lands unclaimall
 */
public class UnclaimAllCommand extends LandCommand {

    public UnclaimAllCommand() {
        super("unclaimall", false);

        setArguments(new Argument[]{
                Argument.CONFIRM
        });
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        unclaimAll(this, (Player) sender, args);
        return true;
    }

    /**
     * The future holds true on the full success path, false on any early exit or the camp delete's
     * result, and null if the final stage throws.
     */
    public static CompletableFuture<Boolean> unclaimAll(LandCommand command, Player sender, String[] args) {
        PlayerLandData data = Lands.getPlugin().getDatabase().getLandPlayer(sender);
        ClaimedLand land = data.getLandFor(Flags.LAND_CLAIM);

        // Without a land carrying LAND_CLAIM for the player, this returns false with no message.
        if (land == null)
            return CompletableFuture.completedFuture(false);

        // Check if land is in war
        WarState state = land.getWarState();

        // A non-null war state blocks unclaiming unless the sender has lands.bypass.war.unclaim.
        if (state != null && !sender.hasPermission("lands.bypass.war.unclaim")) {
            data.sendMessage("war", new String[]{"{object}", "{enemy}"}, new String[]{land.getColorName(), state.getEnemy(land).getWarName()});
            return CompletableFuture.completedFuture(false);
        }

        // The method continues only when confirm returns true; {land} fills the confirmation text.
        if (!command.confirm(sender, args, new String[]{"{land}"}, new String[]{land.getColorName()}))
            return CompletableFuture.completedFuture(false);

        LandUnclaimAllEvent event = new LandUnclaimAllEvent(land, data);

        if (EventHelper.isCancelled(event))
            return CompletableFuture.completedFuture(false);

        if (land.getLandType() == LandType.CAMP) {
            // Camps skip chunk-by-chunk unclaiming and refunds; the delete result becomes the
            // future's value.
            return CompletableFuture.completedFuture(DeleteCommand.deleteLand(data, land));
        }

        // The count before unclaiming is kept so RefundCalculator can compare it with the count
        // afterwards.
        int before = land.countInactiveAreas();
        AtomicInteger refunds = new AtomicInteger();

        Collection<CompletableFuture<Void>> futures = new ArrayList<>();

        for (LandContainer container : land.getContainerList()) {
            // This snapshot is taken per container before unclaiming. After completion, chunks
            // still present are removed from it and the rest are counted. For example, 5 inactive
            // before with 2 left gives 3 refunds.
            Collection<ChunkPos2> inactive0 = container.getLandChunks().stream().filter(ChunkPos2::isInactive).collect(Collectors.toList());

            CompletableFuture<Void> future = container.unclaimChunks(data, DeleteReason.DEFAULT, ChunkDeleteEvent.UnclaimType.ALL, true)
                    .thenRun(() -> {
                        inactive0.removeAll(container.getLandChunks());
                        // An AtomicInteger is used because container callbacks may complete on
                        // different threads.
                        refunds.addAndGet(inactive0.size());
                    })
                    .exceptionally(e -> {
                        // Errors are logged and turned into a normal completion, so allOf still
                        // finishes and refunds run for the other containers.
                        LandsLog.error("Error while container deletion", e);
                        return null;
                    });

            futures.add(future);
        }

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(v -> {
                    // The money refund depends on the drop in inactive areas between before and
                    // after.
                    double costs = RefundCalculator.calculate(sender, before, land.countInactiveAreas(), true);
                    Lands.getPlugin().getEconomy().refund(sender, costs, land);

                    if (LandsConfig.getInstance().getDouble("chunk.cashback.value") > 0.0) {
                        // Claim-block items, one per refunded inactive chunk, are given only when
                        // chunk.cashback.value is above zero.
                        InventoryHelper.addItems(sender.getInventory(), ItemBuilder.create(LandsItems.ItemType.CLAIM_BLOCK, sender.getUniqueId()), refunds.get());
                    }

                    data.sendMessage("unclaim.all.success", new String[]{"{back}", "{land}"}, new String[]{MoneyFormatter.format(costs), land.getColorName()});

                    land.setUserInteractionChange();
                    return true;
                })
                .exceptionally(e -> {
                    // A failure in the final stage is logged and the future yields null rather
                    // than false.
                    LandsLog.error("Error while unclaim all", e);
                    return null;
                });
    }
}
