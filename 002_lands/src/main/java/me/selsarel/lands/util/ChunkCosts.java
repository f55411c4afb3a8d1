/*
 * Prices land chunk claims and refunds from the chunk settings in LandsConfig, and holds a few
 * unrelated server helpers. calcChunkCost prices one chunk by its position in a land after taking
 * off the player's free chunks. sumChunkCost adds these prices over a range with a per-chunk cap,
 * and getChunkCosts, getChunkCost and getCashback build on these two. getUnclaimRefund turns one
 * unclaimed chunk into a cashback from size plus one down to size. The remaining methods map two
 * corners to chunk columns, run console commands on the main thread and shut listeners and tasks
 * down.
 */
package me.selsarel.lands.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.permission.limit.LimitValue;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.impl.blockcoord.chunk.LandChunkCoord;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

public class ChunkCosts {

    private ChunkCosts() {}

    @Nullable
    public static LandChunkCoord chunk;

    public static void disable() {
        HandlerList.unregisterAll(Lands.getPlugin());
        LandsConfig.enabledFlag = false;
        LandsLogger.getInstance().getTaskManager().shutdown();
    }

    public static OfflinePlayer getOfflinePlayer2(UUID uuid) {
        return Bukkit.getServer().getOfflinePlayer(uuid);
    }

    public static double getChunkCosts(Player player, int start, int end) {
        return sumChunkCost(player, start, end, true);
    }

    /**
     * Adds the prices of positions start up to end minus one. Each price is unrounded and capped
     * by chunk.cost-increase.max when that is above zero, and only the total is rounded. With func
     * false the positions are taken as already having free chunks removed.
     */
    private static double sumChunkCost(Player player, int start, int end, boolean func) {
        double max = LandsConfig.getInstance().getDouble("chunk.cost-increase.max");
        double result = 0.0;

        for (int i = start; i < end; i++) {
            double cost = calcChunkCost(player, i, func, false);

            if (max > 0.0 && cost > max) {
                cost = max;
            }

            result += cost;
        }

        return NumberFormatter.round(result);
    }

    /**
     * Prices the position equal to the land's current size, free chunks removed; a positive max
     * caps it, otherwise the price is rounded.
     */
    public static double getChunkCost(Player player, ClaimedLand cashBack) {
        double result = calcChunkCost(player, cashBack.getSize(), true, true);
        double max = LandsConfig.getInstance().getDouble("chunk.cost-increase.max");

        if (max > 0.0 && result >= max) {
            result = max;
        } else {
            result = NumberFormatter.round(result);
        }

        return result;
    }

    /**
     * Position n costs chunk.costs when n is 1. Beyond that, DEFAULT mode keeps the base price
     * unrounded, percentage mode compounds it, and any other mode adds a fixed step per position.
     * With cost 100 and n 3, 10 percent gives 100, 110, 121, and a step of 5 gives 110.
     */
    private static double calcChunkCost(Player player, int calcVar, boolean subFreeClaims, boolean roundResult) {
        if (subFreeClaims) {
            calcVar -= getFreeChunks(player);
        }

        double result = 0.0;

        // Positions at or below the free allowance cost nothing.
        if (calcVar < 1) {
            return result;
        }

        LandsConfig config = LandsConfig.getInstance();
        double cost = config.getDouble("chunk.costs");

        if (calcVar == 1) {
            result = cost;
        } else {
            String costIncMode = config.getString("chunk.cost-increase.mode");

            if (costIncMode.equalsIgnoreCase("DEFAULT")) {
                return cost;
            } else if (costIncMode.equalsIgnoreCase("percentage")) {
                double percent = config.getDouble("chunk.cost-increase.value");
                result = cost;

                while (calcVar > 1) {
                    result += result / 100.0 * percent;
                    calcVar -= 1;
                }
            } else {
                double value = config.getDouble("chunk.cost-increase.value");
                result = cost;

                while (calcVar > 1) {
                    result += value;
                    calcVar -= 1;
                }
            }

            if (roundResult) {
                result = NumberFormatter.round(result);
            }
        }

        return result;
    }

    /**
     * Chunks marked as claimed for free refund nothing; others refund the step from size plus one
     * down to size.
     */
    public static double getUnclaimRefund(ClaimedLand area, Player player, LandChunkCoord landChunk) {
        if (landChunk.isWasFree()) {
            return 0.0D;
        } else {
            int size = area.getSize();
            return getCashback(player, size + 1, size, true);
        }
    }

    /**
     * A missing permission limit falls back to claim-radius.amount minus one.
     */
    private static int getFreeChunks(Player player) {
        LimitValue limit = LandsLogger.getInstance().getPermissionLimits().getLimit(player, "lands.free.chunks");
        return limit instanceof LimitValue.Missing ? LandsConfig.getInstance().getInt("claim-radius.amount") - 1 : limit.getValue();
    }

    public static double getCashback(Player player, int from, int to, boolean addFreeClaims) {
        int free = getFreeChunks(player);
        int oldArea = from - free;

        if (oldArea < 1) {
            return 0.0;
        }

        int newArea = to - free;

        // Indices below 1 are the free chunks, which cost nothing (calcChunkCost), so neither mode
        // pays them back.
        if (newArea < 1) {
            newArea = 1;
        }

        LandsConfig config = LandsConfig.getInstance();
        double value = config.getDouble("chunk.cashback.value");

        boolean isPercent = config.getString("chunk.cashback.mode")
                .equalsIgnoreCase("PERCENTAGE");
        double result;

        if (isPercent) {
            // Both bounds already have free chunks removed, so free chunks are not subtracted a
            // second time. With 2 free chunks, from 6 and to 5 give positions 4 and 3, which sums
            // position 3 only; at a price of 110 and a value of 50 the cashback is 55.
            double percent = sumChunkCost(player, newArea, oldArea, false);
            result = percent / 100 * value;
        } else {
            // Flat mode pays the value once per chunk given up.
            result = value * (oldArea - newArea);
        }

        // The flag only decides rounding here.
        if (addFreeClaims) {
            result = NumberFormatter.round(result);
        }

        return result;
    }

    public static Collection<Vector> getChunksBetween(Location loc1, Location loc2) {
        Vector min = new Vector(Math.min(loc1.getBlockX(), loc2.getBlockX()), Math.min(loc1.getBlockY(), loc2.getBlockY()),
                Math.min(loc1.getBlockZ(), loc2.getBlockZ()));
        Vector max = new Vector(Math.max(loc1.getBlockX(), loc2.getBlockX()), Math.max(loc1.getBlockY(), loc2.getBlockY()),
                Math.max(loc1.getBlockZ(), loc2.getBlockZ()));
        Set<Vector> vecs = new HashSet<>();

        // Shifting block coordinates right by 4 gives chunk coordinates, so x from -1 to 17 covers
        // chunks -1, 0 and 1. Height is ignored and each vector gets y 80.
        for (int x = min.getBlockX() >> 4; x <= max.getBlockX() >> 4; x++) {
            for (int z = min.getBlockZ() >> 4; z <= max.getBlockZ() >> 4; z++) {
                vecs.add(new Vector(x, 80, z));
            }
        }

        return vecs;
    }

    public static void executeConsoleCommand(String command) {
        LandsLogger.log("Executing console command: " + command);

        // Bukkit.dispatchCommand has to run on the main thread, so calls from other threads are
        // handed to the scheduler.
        if (Bukkit.isPrimaryThread()) {
            dispatchCommand(command);
        } else {
            LandsLogger.getScheduler().runTask(() -> dispatchCommand(command));
        }
    }

    private static void dispatchCommand(String command) {
        try {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        } catch (Throwable e) {
            LandsLogger.warning("Seems like the command is invalid.");
            e.printStackTrace();
        }
    }
}
