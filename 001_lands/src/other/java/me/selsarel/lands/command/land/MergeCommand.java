/*
 * Merges a second land into the sender's configured edit land. It first checks access, sameness,
 * the chunk limit, war, nation capital and, optionally, connection. It then prices the merge,
 * calls EconomyUtils.charge and asks for confirmation. The merged land is deleted asynchronously;
 * if that succeeds, its chunks are claimed for the surviving land in a task scheduled 100 ms
 * later. Senders who can edit any land skip the chunk limit and pay nothing, as do non-player
 * senders. The command reports success as soon as the deletion starts, not when the merge
 * finishes.
 */
package me.selsarel.lands.command.land;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.holders.BalanceHolder;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.nation.argument.CommandArgumentType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.core.location.ChunkPos2;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.command.map.user.PlayerUser;
import me.selsarel.lands.utils.ChunkCosts;
import me.selsarel.lands.utils.EconomyUtils;
import me.selsarel.lands.utils.LandsLog;
import me.selsarel.lands.utils.command.argument.type.ClaimFlagRef;
import me.selsarel.lands.utils.format.Formatter;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MergeCommand extends LandCommand {

    public MergeCommand() {
        super("merge", true);
        // Argument 0 names the land to absorb, and the confirm flag is read later by confirm().
        addArgument(new ClaimFlagRef(CommandArgumentType.LAND), ClaimFlagRef.CONFIRM);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] ss) {
        final PlayerLandData playerData = CommandHelper.getLandData(sender);
        // The surviving land is always the sender's configured edit land; the argument only
        // selects the land that disappears.
        final ClaimedLand land = playerData.getConfiguredEditLand();

        if (land == null) {
            return false;
        } else if (!land.canEditLand(playerData)) {
            playerData.sendMessage("general.noaccess.owner", new String[]{"{land}", "{bypass}"}, new String[]{land.getColorName(), "lands.admin.land_delete"});
            return false;
        }

        ClaimedLand mergedLand;

        try {
            mergedLand = (ClaimedLand) parseArg(sender, ss, 0);
        } catch (InvalidInputException e) {
            return false;
        }

        // Edit rights are required on the merged land too, since it is the one that gets deleted.
        if (!mergedLand.canEditLand(playerData)) {
            playerData.sendMessage("general.noaccess.owner", new String[]{"{land}", "{bypass}"}, new String[]{mergedLand.getColorName(), "lands.admin.land_delete"});
            return true;
        }

        if (land.equals(mergedLand)) {
            playerData.sendMessage("merge.same", new String[]{"{merge}"}, new String[]{mergedLand.getColorName()});
            return false;
        }

        // flag marks senders who can edit any land; it waives the chunk limit below and sets the
        // cost to zero.
        boolean flag = playerData.canEditAnyLand();
        if (!flag) {
            int maxChunks = land.getMaxChunks();
            // The combined chunk count is compared with the surviving land's maximum. Example: 30
            // + 25 = 55 against a max of 50 is refused, while exactly 50 passes.
            int i = land.getChunksAmount() + mergedLand.getChunksAmount();
            if (i > maxChunks) {
                playerData.sendMessage("merge.max.chunks", new String[]{"{land}", "{merge}", "{chunks}", "{max}"}, new String[]{land.getColorName(), mergedLand.getColorName(), String.valueOf(i), String.valueOf(maxChunks)});
                return false;
            }
        }

        // Both lands are checked, and if either is at war the merge is refused and its enemy is
        // named.
        for (ClaimedLand eachLand : new ClaimedLand[]{land, mergedLand}) {
            WarState state = eachLand.getWarState();

            if (state != null) {
                playerData.sendMessage("war", new String[]{"{object}", "{enemy}"}, new String[]{eachLand.getColorName(), state.getEnemy(eachLand).getWarName()});
                return false;
            }
        }

        NationImpl nation = mergedLand.getNationField();
        // A merged land that is its nation's capital is refused; other nation members can be
        // merged.
        if (nation != null && nation.getCapitalLand().equals(mergedLand)) {
            playerData.sendMessage("merge.nation", new String[]{"{nation}", "{merge}", "{land}"}, new String[]{nation.getColorName(), mergedLand.getColorName(), land.getColorName()});
            return false;
        }

        // With force-near on, each world shared by both lands must have connected containers;
        // worlds claimed by only one of them are skipped.
        if (ClaimCommand.isForceNearEnabled(playerData)) {
            for (LandContainer container : land.getContainerList()) {
                LandContainer mergedContainer = mergedLand.getContainer(container.world.world);

                if (mergedContainer == null) {
                    continue;
                }

                if (!container.isConnectedTo(mergedContainer)) {
                    playerData.sendMessage("merge.connection", new String[]{"{land}", "{merge}", "{world}"}, new String[]{land.getColorName(), mergedLand.getColorName(), container.world.getName()});
                    return false;
                }
            }
        }

        @Nullable Player player;
        // Only player users have a player. For other senders player stays null, which forces the
        // cost to zero and skips the rent payment later.
        if (playerData instanceof PlayerUser) {
            player = Objects.requireNonNull(playerData.getPlayer(), "player can't be null");
        } else {
            player = null;
        }

        double d;

        if (player != null) {
            // The cost uses the surviving land's chunk count and the combined number of world
            // containers of both lands.
            d = flag ? 0D : ChunkCosts.getChunkCost(player, land.getChunksAmount(), (land.getContainerCount() + mergedLand.getContainerCount()));
        } else {
            d = 0D;
        }

        // Charging comes before confirmation; a NO result stops the command, and any other result
        // lets confirm run.
        if (EconomyUtils.charge((OfflinePlayer) player, d, (BalanceHolder) land) == EconomyUtils.PaymentResult.NO) {
            return false;
        } else if (!confirm(sender, ss, new String[]{"{land}", "{merge}"}, new String[]{land.getColorName(), mergedLand.getColorName()})) {
            return false;
        }

        // chunks of the merged land are remembered before it is deleted
        Map<ClaimedWorld, Collection<ChunkPos2>> map = new HashMap<>();

        // Each world's chunk list is copied into a new ArrayList, so the snapshot is kept apart
        // from the merged land's containers.
        for (LandContainer container : mergedLand.getContainerList()) {
            map.put(container.world, new ArrayList<>(container.getLandChunks()));
        }

        // deleteLand completes asynchronously with whether the deletion happened; on false nothing
        // more is done and no success message is sent.
        mergedLand.deleteLand(playerData, DeleteReason.DEFAULT, true, false).thenAccept((b) -> {
            if (b) {
                // The re-claim is handed to the scheduler with a 100 ms delay rather than run
                // directly inside the callback.
                LandsLog.getScheduler().runTaskLater(() -> {
                    map.forEach((claimedWorld, collection) -> {
                        // Each chunk is claimed for the surviving land with null as the first
                        // argument, and the whole per-world collection is then added to its
                        // chunks.
                        collection.forEach((Consumer<ChunkPos2>) chunk -> land.claimChunks(null, chunk.getWorld(), chunk.x, chunk.z, chunk.isSilent(), true, false));
                        land.addChunks(claimedWorld.world, collection);
                    });

                    land.setUserInteractionChange();

                    if (player != null) {
                        // payRentConfigured receives the same cost d that was computed before
                        // confirmation.
                        EconomyUtils.payRentConfigured(player, d, land, null);
                    }

                    playerData.sendMessage("merge.success", new String[]{"{land}", "{merge}", "{cost}"}, new String[]{land.getColorName(), mergedLand.getColorName(), Formatter.format(d)});
                }, 100, TimeUnit.MILLISECONDS);
            }
        }).exceptionally((e) -> {
            // Exceptions from deleteLand or the thenAccept callback are only logged, and the
            // sender gets no message.
            LandsLog.log("Failed to merge land", e);
            return null;
        });

        return true;
    }
}
