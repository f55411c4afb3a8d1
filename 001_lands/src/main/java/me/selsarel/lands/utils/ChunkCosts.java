/*
 * Prices chunk claims from config: each further paid chunk costs a base amount raised by a fixed
 * step or by a percentage, capped by an optional maximum, and cashback is computed over the same
 * index ranges. Free chunks, taken from a permission limit or the claim radius setting, shift
 * every index down before pricing. Also holds helpers for shutdown, offline player lookup, chunk
 * coordinates in a cuboid and console commands.
 */
package me.selsarel.lands.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.core.LandsLog;
import me.selsarel.lands.core.tasks.scheduler.Scheduler;
import me.selsarel.lands.core.text.Formatter;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.core.location.ChunkPos2;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

public class ChunkCosts {
    private ChunkCosts() {

    }

    @Nullable
    public static Scheduler cachedHandler = null;

    //Shutdown Lands plugin
    public static void shutdown() {
        HandlerList.unregisterAll(Lands.getPlugin());
        LandsConfig.loaded = true;
        LandsLog.getLands().getDatabase().shutdown();
    }

    public static OfflinePlayer getOfflinePlayer2(UUID pUUID) {
        return Bukkit.getServer().getOfflinePlayer(pUUID);
    }

    /**
     * Total capped price of chunk indices id to s - 1, each shifted down by the free chunks, so
     * indices inside the free allowance cost nothing.
     */
    public static double getChunkCost(Player player, int id, int s) {
        return sumChunkCosts(player, id, s, true);
    }

    /**
     * Free chunks are subtracted in calcChunkCost only when average is true; getChunkRefund passes
     * false because it has already shifted its bounds. Each price is capped on its own, so a max
     * of 150 with prices 100, 121 and 160 sums to 371, and an empty range sums to 0.
     */
    private static double sumChunkCosts(Player player, int from, int to, boolean average) {
        double maxCost = LandsConfig.getInstance().getDouble("chunk.cost-increase.max");
        double costsTotal = 0D;
        double cost;

        for (int i = from; i < to; i++) {
            cost = calcChunkCost(player, i, average, false);

            if (maxCost > 0 && cost > maxCost) {
                cost = maxCost;
            }

            costsTotal += cost;
        }

        return Formatter.format(costsTotal);
    }

    /**
     * Uses the land's inactive area count as the index; a positive max replaces any price that
     * reaches it and is then returned unrounded.
     */
    public static double getLandChunkCost(Player player, ClaimedLand land) {
        double cost = calcChunkCost(player, land.countInactiveAreas(), true, true);
        double maxCost = LandsConfig.getInstance().getDouble("chunk.cost-increase.max");
        return maxCost <= 0 || cost < maxCost ? Formatter.format(cost) : maxCost;
    }

    /**
     * Ids below 1 are free and id 1 pays the base cost. Percentage mode adds value percent of the
     * running cost per step (base 100, value 10, id 3 gives 100, 110, 121); any mode other than
     * DEFAULT adds value per step (value 5 gives 110); DEFAULT keeps the base for every chunk.
     */
    private static double calcChunkCost(Player player, int id, boolean average, boolean doubleValue) {
        if (average) {
            id -= getFreeChunks(player);
        }

        if (id < 1) {
            return 0D;
        }

        LandsConfig config = LandsConfig.getInstance();
        double costs = config.getDouble("chunk.costs");
        if (id == 1) {
            return costs;
        }

        String mode = config.getString("chunk.cost-increase.mode");

        if (mode.equalsIgnoreCase("DEFAULT")) {
            return costs;
        }

        if (mode.equalsIgnoreCase("percentage")) {
            double value = config.getDouble("chunk.cost-increase.value");

            for (int i = id; i > 1; i--) {
                costs += (costs / 100) * value;
            }
        } else {
            double value = config.getDouble("chunk.cost-increase.value");

            for (int i = id; i > 1; i--) {
                costs += value;
            }
        }

        return doubleValue ? Formatter.format(costs) : costs;
    }

    /**
     * Non-free locations pay the cashback formula for the single step from the current inactive
     * area count to one more, e.g. fixed cashback 20, no free chunks and 4 areas gives (5 - 4) *
     * 20 = 20.
     */
    public static double getExpandCost(ClaimedLand land, Player player, ChunkPos2 location) {
        if (location.isFree()) {
            return 0D;
        }

        int claimed = land.countInactiveAreas();
        return getChunkRefund(player, claimed + 1, claimed, true);
    }

    private static int getFreeChunks(Player player) {
        return LandsLog.getLands().getPermissionHandler().getLimit(player, "lands.free.chunks")
                .orDefault(LandsConfig.getInstance().getInt("claim-radius.amount") - 1);
    }

    /**
     * The range runs from "to" up to "from", both shifted down by the free chunks; nothing is paid
     * unless the top passes the allowance, and the bottom is clamped to 0. With 2 free, from 5 and
     * to 3 the range is 1 to 3, so fixed mode pays 2 * value. hasFree only selects rounding.
     */
    public static double getChunkRefund(Player player, int from, int to, boolean hasFree) {
        int free = getFreeChunks(player);
        int max = from - free;

        if (max < 1) {
            return 0D;
        }

        int min = to - free;

        if (min < 0) {
            min = 0;
        }

        LandsConfig config = LandsConfig.getInstance();
        double value = config.getDouble("chunk.cashback.value");
        String mode = config.getString("chunk.cashback.mode");
        double cashback;

        if (mode.equalsIgnoreCase("PERCENTAGE")) {
            //value % of the total costs
            cashback = (sumChunkCosts(player, min, max, false) / 100D) * value;
        } else {
            cashback = (max - min) * value;
        }

        return hasFree ? Formatter.format(cashback) : cashback;
    }

    //Get Chunk-Coordinates in Cuboid
    public static Collection<Vector> getChunkCoordinates(Location l1, Location l2) {
        //Get minimum / maximum coordinate
        Vector min = new Vector(Math.min(l1.getBlockX(), l2.getBlockX()), Math.min(l1.getBlockY(), l2.getBlockY()), Math.min(l1.getBlockZ(), l2.getBlockZ()));
        Vector max = new Vector(Math.max(l1.getBlockX(), l2.getBlockX()), Math.max(l1.getBlockY(), l2.getBlockY()), Math.max(l1.getBlockZ(), l2.getBlockZ()));

        //Loop through possible chunks
        Set<Vector> cubes = new HashSet();

        // Shifting by 4 floors block coordinates to chunk coordinates, negatives included (-17
        // gives -2); Y is fixed at 80 and the set drops duplicates.
        for (int cx = min.getBlockX() >> 4; cx <= max.getBlockX() >> 4; cx++) {
            for (int cz = min.getBlockZ() >> 4; cz <= max.getBlockZ() >> 4; cz++) {
                cubes.add(new Vector(cx, 80, cz));
            }
        }

        return cubes;
    }

    //Dispatch Console-Command
    public static void dispatchConsoleCommand(String command) {
        LandsLog.info("Executing console command: " + command);
        // Bukkit commands must run on the main server thread, so calls from other threads schedule
        // the command as a task.
        if (Bukkit.isPrimaryThread()) {
            runConsoleCommand(command);
        } else {
            LandsLog.getScheduler().runTask(() -> runConsoleCommand(command));
        }
    }

    private static void runConsoleCommand(String command) {
        try {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        } catch (Throwable t) {
            LandsLog.warn("Seems like the command is invalid.");
            t.printStackTrace();
        }
    }
}
