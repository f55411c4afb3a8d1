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

/**
 * Merges the land given as argument into the edited land: the argument land is deleted and its
 * chunks are claimed by the edited land.
 */
public class MergeCommand extends LandCommand {

    public MergeCommand() {
        super("merge", true);
        addArgument(new ClaimFlagRef(CommandArgumentType.LAND), ClaimFlagRef.CONFIRM);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] ss) {
        final PlayerLandData x = CommandHelper.getLandData(sender);
        final ClaimedLand dgduf = x.getConfiguredEditLand();

        if (dgduf == null) {
            return false;
        } else if (!dgduf.canEditLand(x)) {
            x.sendMessage("general.noaccess.owner", new String[]{"{land}", "{bypass}"}, new String[]{dgduf.getColorName(), "lands.admin.land_delete"});
            return false;
        }

        ClaimedLand dgduf1;

        try {
            dgduf1 = (ClaimedLand) parseArg(sender, ss, 0);
        } catch (InvalidInputException e) {
            return false;
        }

        if (!dgduf1.canEditLand(x)) {
            x.sendMessage("general.noaccess.owner", new String[]{"{land}", "{bypass}"}, new String[]{dgduf1.getColorName(), "lands.admin.land_delete"});
            return true;
        }

        if (dgduf.equals(dgduf1)) {
            x.sendMessage("merge.same", new String[]{"{merge}"}, new String[]{dgduf1.getColorName()});
            return false;
        }

        // The combined chunk count must fit the edited land's max unless the sender can edit any
        // land. Example: 30 plus 25 is 55, which a max of 50 refuses.
        boolean flag = x.canEditAnyLand();
        if (!flag) {
            int maxChunks = dgduf.getMaxChunks();
            int i = dgduf.getChunksAmount() + dgduf1.getChunksAmount();
            if (i > maxChunks) {
                x.sendMessage("merge.max.chunks", new String[]{"{land}", "{merge}", "{chunks}", "{max}"}, new String[]{dgduf.getColorName(), dgduf1.getColorName(), String.valueOf(i), String.valueOf(maxChunks)});
                return false;
            }
        }

        // Neither land may be at war.
        for (ClaimedLand dgduf2 : new ClaimedLand[]{dgduf, dgduf1}) {
            WarState state = dgduf2.getWarState();

            if (state != null) {
                x.sendMessage("war", new String[]{"{object}", "{enemy}"}, new String[]{dgduf2.getColorName(), state.getEnemy(dgduf2).getWarName()});
                return false;
            }
        }

        // A nation's capital cannot be the land that is merged away.
        NationImpl xh_ = dgduf1.getNationField();
        if (xh_ != null && xh_.getCapitalLand().equals(dgduf1)) {
            x.sendMessage("merge.nation", new String[]{"{nation}", "{merge}", "{land}"}, new String[]{xh_.getColorName(), dgduf1.getColorName(), dgduf.getColorName()});
            return false;
        }

        // With force-near on, each world in which both lands have chunks must have connected
        // areas; worlds where the merged land has none are skipped.
        if (ClaimCommand.isForceNearEnabled(x)) {
            for (LandContainer ao : dgduf.getContainerList()) {
                LandContainer ao1 = dgduf1.getContainer(ao.world.world);

                if (ao1 == null) {
                    continue;
                }

                if (!ao.isConnectedTo(ao1)) {
                    x.sendMessage("merge.connection", new String[]{"{land}", "{merge}", "{world}"}, new String[]{dgduf.getColorName(), dgduf1.getColorName(), ao.world.getName()});
                    return false;
                }
            }
        }

        @Nullable Player player;
        if (x instanceof PlayerUser) {
            player = Objects.requireNonNull(x.getPlayer(), "player can't be null");
        } else {
            player = null;
        }

        double d;

        if (player != null) {
            // The cost is 0 for senders who can edit any land and for non-player senders;
            // otherwise it uses the current chunk count and the combined container count.
            d = flag ? 0D : ChunkCosts.getChunkCost(player, dgduf.getChunksAmount(), (dgduf.getContainerCount() + dgduf1.getContainerCount()));
        } else {
            d = 0D;
        }

        // A NO result stops before the confirmation prompt; the cost is paid through
        // payRentConfigured only after deletion succeeds.
        if (EconomyUtils.charge((OfflinePlayer) player, d, (BalanceHolder) dgduf) == EconomyUtils.PaymentResult.NO) {
            return false;
        } else if (!confirm(sender, ss, new String[]{"{land}", "{merge}"}, new String[]{dgduf.getColorName(), dgduf1.getColorName()})) {
            return false;
        }

        // chunks of the merged land are remembered before it is deleted
        Map<ClaimedWorld, Collection<ChunkPos2>> map = new HashMap<>();

        for (LandContainer ao : dgduf1.getContainerList()) {
            // A new list is taken so later changes to the container's own collection don't alter
            // this record.
            map.put(ao.world, new ArrayList<>(ao.getLandChunks()));
        }

        // The chunks are claimed again and the cost paid only when deletion reports true, 100 ms
        // later on the scheduler; a false result leaves the edited land unchanged.
        dgduf1.deleteLand(x, DeleteReason.DEFAULT, true, false).thenAccept((b) -> {
            if (b) {
                LandsLog.getScheduler().runTaskLater(() -> {
                    map.forEach((hw, collection) -> {
                        collection.forEach((Consumer<ChunkPos2>) x3 -> dgduf.claimChunks(null, x3.getWorld(), x3.x, x3.z, x3.isSilent(), true, false));
                        dgduf.addChunks(hw.world, collection);
                    });

                    dgduf.setUserInteractionChange();

                    if (player != null) {
                        EconomyUtils.payRentConfigured(player, d, dgduf, null);
                    }

                    // The reported cost is d, which is 0 for senders who can edit any land.
                    x.sendMessage("merge.success", new String[]{"{land}", "{merge}", "{cost}"}, new String[]{dgduf.getColorName(), dgduf1.getColorName(), Formatter.format(d)});
                }, 100, TimeUnit.MILLISECONDS);
            }
        }).exceptionally((e) -> {
            LandsLog.log("Failed to merge land", e);
            return null;
        });

        return true;
    }
}
