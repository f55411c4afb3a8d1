/*
 * Keeps ranked leaderboards of lands and nations up to date as a scheduled job. At construction it
 * builds one sorting context for lands and, when nations are enabled, one for nations. It attaches
 * to each context a set of orderings chosen by config flags, then stores the contexts in a map
 * keyed by entity class. Each run sorts every context, refreshes its leaderboards and, on success,
 * stamps the evaluation time. The other public methods look up contexts, boards and holograms
 * across that map, or forward removal and replacement of a land or nation to the matching context.
 */
package me.selsarel.lands.sorting;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.tasks.ScheduledTask;
import me.selsarel.lands.Lands;
import me.selsarel.lands.data.StampType;
import me.selsarel.lands.levels.LevelManager;
import me.selsarel.lands.settings.Config;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.settings.nation.NationConfig;
import me.selsarel.lands.signs.HologramEntry;
import me.selsarel.lands.signs.SortedBlockBoard;
import me.selsarel.lands.api.holders.BalanceHolder;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.levels.Level;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.api.sorting.Sorting;
import me.selsarel.lands.api.war.WarStats;

import org.apache.commons.lang.ArrayUtils;
import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SortTask extends ScheduledTask {

    /**
     * Holds at most one context per key: Land.class always, and Nation.class only when nations are
     * enabled. Keys are exact class objects, so lookups must pass Land.class or Nation.class, not
     * an implementing class. It is filled once in the constructor and only read afterwards in this
     * file.
     */
    private final Map<Class<?>, SortingContextBase<?>> sorters = new HashMap<>();

    public SortTask() {
        // The two timing values go to the ScheduledTask base, and the contexts are registered
        // inside the constructor, so the map is complete by the time the constructor returns.
        super(1_000L, 10_000L);
        registerSorters();
    }

    /**
     * When nations are disabled the nation context is never registered, so getSorter returns null
     * and this call does nothing.
     */
    public final void remove(Nation nation) {
        SortingContextBase<Nation> sorter = getSorter(Nation.class);
        if (sorter != null) sorter.removeValue(nation);
    }

    /**
     * The land context is always registered, so this null check only matters if the map lacks it.
     */
    public final void remove(Land land) {
        SortingContextBase<Land> sorter = getSorter(Land.class);
        if (sorter != null) sorter.removeValue(land);
    }

    /**
     * Does nothing when nations are disabled, for the same reason as remove(Nation).
     */
    public final void replace(Nation origin, Nation value) {
        SortingContextBase<Nation> sorter = getSorter(Nation.class);
        if (sorter != null) sorter.replaceValue(origin, value);
    }

    public final void replace(Land origin, Land value) {
        SortingContextBase<Land> sorter = getSorter(Land.class);
        if (sorter != null) sorter.replaceValue(origin, value);
    }

    /**
     * These token names are paired by index with the values from buildValues: {sorting} with the
     * display name, {pos} with the position, and so on. Both arrays must keep the same order.
     */
    private String[] placeholders() {
        return new String[]{"{sorting}", "{pos}", "{object}", "{owner}", "{value}"};
    }

    /**
     * Returns a two-row table, with row 0 holding the token names and row 1 the values for this
     * holder. For example, position 3 puts "3" under {pos}.
     */
    private String[][] buildRows(Sorting<?> sorting, MemberHolder holder, int position, String value) {
        return new String[][]{placeholders(), buildValues(sorting, holder, position, value)};
    }

    private String[] buildValues(Sorting<?> sorting, MemberHolder holder, int position, String value) {
        // The owner column is the cached name looked up from the holder's owner UID, not a name
        // read from the holder itself.
        return new String[]{sorting.getDisplayName(), String.valueOf(position), holder.getColorName(), LandsLogger.getInstance().getNameCache().getName(holder.getOwnerUID()), value};
    }

    private String[] ratioPlaceholders() {
        // Appends {numerator} and {denominator} after the five standard tokens, giving seven.
        // ArrayUtils.addAll is declared to return Object[], but it builds the new array with the
        // first array's component type, so the String[] cast holds.
        return (String[]) ArrayUtils.addAll(placeholders(), new String[]{"{numerator}", "{denominator}"});
    }

    /**
     * The two counts are appended after the standard values in the same order that
     * ratioPlaceholders adds their tokens, which keeps names and values aligned. For example, 12
     * kills and 4 deaths become "12" and "4" as the last two values.
     */
    private String[][] buildRatioRows(Sorting<?> sorting, MemberHolder holder, int position, String value, int numerator, int denominator) {
        return new String[][]{ratioPlaceholders(), (String[]) ArrayUtils.addAll(buildValues(sorting, holder, position, value), new String[]{String.valueOf(numerator), String.valueOf(denominator)})};
    }

    /**
     * Shortens a balance only when top-lands.divide is set and the balance is at least 1000. The
     * cast binds before the division, so the division is on integers and truncates: 2500.7 becomes
     * 2500, and 2500 / 1000 = 2 gives "2k". A balance of 999.99 falls through to the holder's own
     * display string.
     */
    public static String formatBalance(BalanceHolder holder) {
        if (LandsConfig.getInstance().getBoolean("top-lands.divide")) {
            double balance = holder.getBalance();
            if (balance >= 1000) {
                return (int) balance / 1000 + "k";
            }
        }

        return holder.getBalanceDisplay();
    }

    private void registerSorters() {
        // The land context lists the lands to rank and renders single named values for them. Every
        // land ordering created below is handed this context.
        SortingContextBase<Land> landContext = new SortingContextBase<Land>("land") {
            @Override
            @NotNull
            public List<Land> getTargets() {
                // Leaves out lands whose type is not LandType.LAND and lands whose owner UID is in
                // the exclude-uids set. The set is fetched on every call, not once.
                Set<?> ignore = LandsConfig.getInstance().getSet("exclude-uids");
                Stream<Land> stream = Lands.getPlugin().getDatabase().getLands().stream().filter(it -> it.getLandType() == LandType.LAND && !ignore.contains(it.getOwnerUID())).map(Land.class::cast);
                return stream.collect(Collectors.toList());
            }

            @Override
            @NotNull
            public String formatEntry(@NotNull String requested, @NotNull Land each) {
                // The requested key is normalized before matching, and size and chunks share one
                // branch. An unmatched key does not throw: it returns a message string naming the
                // key, which the caller receives as if it were the value.
                switch (ConfigUtil.normalize(requested)) {
                    case "size":
                    case "chunks":
                        // For lands, both size and chunks report getSize(), while the chunks
                        // ordering below ranks by getChunksAmount().
                        return String.valueOf(each.getSize());
                    case "members":
                        return String.valueOf(each.getMembersAmount());
                    case "ratio-wl":
                        return String.valueOf(each.getStats().getWLRatio());
                    case "ratio-kd":
                        return String.valueOf(each.getStats().getKDRatio());
                    case "balance":
                        // Balance text goes through formatBalance, so it follows the same
                        // top-lands.divide shortening as the balance board.
                        return SortTask.formatBalance(each);
                    case "name":
                        return each.getColorName();
                    case "level":
                        return each.getLevel().getName();
                    case "owner":
                        return LandsLogger.getInstance().getNameCache().getName(each.getOwnerUID());
                    default:
                        return "Unknown value to get (" + requested + "). Available: name, owner, size, members, ratio-kd, ratio-wl";
                }
            }
        };

        // Read once and reused for both the land and the nation balance orderings.
        boolean bankEnabled = LandsConfig.getInstance().getBoolean("land.bank.enabled");

        if (bankEnabled) {
            // The balance ordering is only created when the land bank is enabled. The new instance
            // is not assigned anywhere in this file; landContext is passed to its constructor.
            new LeaderboardSorting<Land>(landContext, "balance") {
                @Override
                public int compare(Land land1, Land land2) {
                    // The arguments are swapped to sort in descending order. With land1 at 500 and
                    // land2 at 2000, Double.compare(2000, 500) is positive, so land1 goes after
                    // land2 and the richest land comes first.
                    return Double.compare(land2.getBalance(), land1.getBalance());
                }

                @NotNull
                @Override
                public String getEmoji() {
                    return "💰";
                }

                @Override
                public String[] getPlaceholders() {
                    return placeholders();
                }

                @Override
                public String[][] getPlaceholders(int position, @NotNull Land land) {
                    // The shown value uses formatBalance, so with division on a 2500 balance
                    // appears as "2k", while compare still ranks by the exact balance.
                    return buildRows(this, land, position, formatBalance(land));
                }
            };
        }

        new LeaderboardSorting<Land>(landContext, "chunks") {
            @Override
            public int compare(Land land1, Land land2) {
                // Uses the same swapped-argument pattern, so the land with more chunks ranks
                // higher.
                return Integer.compare(land2.getChunksAmount(), land1.getChunksAmount());
            }

            @NotNull
            @Override
            public String getEmoji() {
                return "\uD83C\uDF0E";
            }

            @Override
            public String[] getPlaceholders() {
                return placeholders();
            }

            @Override
            public String[][] getPlaceholders(int position, @NotNull Land land) {
                return buildRows(this, land, position, String.valueOf(land.getChunksAmount()));
            }
        };


        new LeaderboardSorting<Land>(landContext, "members") {
            @Override
            public int compare(Land land1, Land land2) {
                // Descending again: with 8 and 3 members, the 8-member land comes first.
                return Integer.compare(land2.getMembersAmount(), land1.getMembersAmount());
            }

            @NotNull
            @Override
            public String getEmoji() {
                return "👥";
            }

            @Override
            public String[] getPlaceholders() {
                return placeholders();
            }

            @Override
            public String[][] getPlaceholders(int position, @NotNull Land land) {
                return buildRows(this, land, position, String.valueOf(land.getMembersAmount()));
            }
        };

        // The level ordering exists only when land levels are enabled.
        if (LevelManager.landEnabled) {
            new LeaderboardSorting<Land>(landContext, "level") {
                @Override
                public int compare(Land land1, Land land2) {
                    // A higher level position ranks first. For example, land1 at position 4 and
                    // land2 at position 2 returns -1, which places land1 earlier.
                    if (land2.getLevel().getPosition() < land1.getLevel().getPosition()) return -1;
                    if (land2.getLevel().getPosition() > land1.getLevel().getPosition()) return 1;
                    // Reached only when both positions are equal. Progress toward the level after
                    // land2's current one breaks the tie, with the arguments swapped so the land
                    // further along ranks first. At the last level there is no next level, and the
                    // two lands tie.
                    @Nullable Level next = land2.getLevel().getNext();
                    if (next != null) {
                        return Float.compare(next.getProgress(land2), next.getProgress(land1));
                    }

                    return 0;
                }

                @Override
                public String[] getPlaceholders() {
                    return placeholders();
                }

                @NotNull
                @Override
                public String getEmoji() {
                    return "\uD83D\uDD1F";
                }

                @Override
                public String[][] getPlaceholders(int position, @NotNull Land land) {
                    return buildRows(this, land, position, land.getLevel().getName());
                }
            };
        }

        Config config = Config.getInstance();

        // The kill/death and win/loss orderings are built only when Config reports itself enabled.
        // The nation block below checks the same flag.
        if (config.isEnabled()) {
            new LeaderboardSorting<Land>(landContext, "ratio-kd") {
                @Override
                public int compare(Land land1, Land land2) {
                    // Descending by kill/death ratio, using the unrounded values.
                    return Double.compare(land2.getStats().getKDRatio(), land1.getStats().getKDRatio());
                }

                @Override
                public String[] getPlaceholders() {
                    return ratioPlaceholders();
                }

                @NotNull
                @Override
                public String getEmoji() {
                    return "\uD83D\uDDE1";
                }

                @NotNull
                @Override
                public String[][] getPlaceholders(int position, Land land) {
                    WarStats stats = land.getStats();
                    // The displayed ratio is rounded by NumberFormatter.round, while compare uses
                    // the raw ratio. Kills and deaths fill {numerator} and {denominator}.
                    return buildRatioRows(this, land, position, String.valueOf(NumberFormatter.round(stats.getKDRatio())), stats.getKills(), stats.getDeaths());
                }
            };

            new LeaderboardSorting<Land>(landContext, "ratio-wl") {
                @Override
                public int compare(Land land1, Land land2) {
                    return Double.compare(land2.getStats().getWLRatio(), land1.getStats().getWLRatio());
                }

                @Override
                public String[] getPlaceholders() {
                    return ratioPlaceholders();
                }

                @NotNull
                @Override
                public String getEmoji() {
                    return "⚔";
                }

                @NotNull
                @Override
                public String[][] getPlaceholders(int position, Land land) {
                    WarStats stats = land.getStats();
                    // Here the won and lost counts fill {numerator} and {denominator}.
                    return buildRatioRows(this, land, position, String.valueOf(NumberFormatter.round(stats.getWLRatio())), stats.getWon(), stats.getLost());
                }
            };
        }

        // The land context is stored whatever the flags are, even when only the chunks and members
        // orderings were created.
        sorters.put(Land.class, landContext);

        SortingContextBase<Nation> nationContext = new SortingContextBase<Nation>("nation") {
            @Override
            @NotNull
            public List<Nation> getTargets() {
                // Copies the database's nations into a new list, so reordering the returned list
                // leaves the database collection untouched. Unlike lands, nations are not filtered
                // by exclude-uids.
                return new ArrayList<>(Lands.getPlugin().getDatabase().getNations());
            }

            @Override
            @NotNull
            public String formatEntry(@NotNull String requested, @NotNull Nation each) {
                switch (ConfigUtil.normalize(requested)) {
                    case "size":
                    case "chunks":
                        // Unlike the land context, size here reports getChunksAmount().
                        return String.valueOf(each.getChunksAmount());
                    case "members":
                        return String.valueOf(each.getMembersAmount());
                    case "ratio-wl":
                        return String.valueOf(each.getStats().getWLRatio());
                    case "ratio-kd":
                        return String.valueOf(each.getStats().getKDRatio());
                    case "balance":
                        return SortTask.formatBalance(each);
                    case "name":
                        return each.getColorName();
                    case "level":
                        return each.getLevel().getName();
                    case "owner":
                        return LandsLogger.getInstance().getNameCache().getName(each.getOwnerUID());
                    default:
                        return "Unknown value to get (" + requested + "). Available: name, owner, size, members, ratio-kd, ratio-wl";
                }
            }
        };

        // With nations disabled, no nation orderings are built and the nation context is never
        // stored. getSorter(Nation.class) then returns null, and remove and replace for nations do
        // nothing.
        if (NationConfig.enabled) {
            if (bankEnabled) {
                new LeaderboardSorting<Nation>(nationContext, "balance") {
                    @Override
                    public int compare(Nation nation1, Nation nation2) {
                        return Double.compare(nation2.getBalance(), nation1.getBalance());
                    }

                    @NotNull
                    @Override
                    public String getEmoji() {
                        return "💰";
                    }

                    @Override
                    public String[] getPlaceholders() {
                        return placeholders();
                    }

                    @Override
                    public String[][] getPlaceholders(int position, @NotNull Nation nation) {
                        return buildRows(this, nation, position, formatBalance(nation));
                    }
                };
            }

            new LeaderboardSorting<Nation>(nationContext, "chunks") {
                @Override
                public int compare(Nation nation1, Nation nation2) {
                    return Integer.compare(nation2.getChunksAmount(), nation1.getChunksAmount());
                }

                @NotNull
                @Override
                public String getEmoji() {
                    return "\uD83C\uDF0E";
                }

                @Override
                public String[] getPlaceholders() {
                    return placeholders();
                }

                @Override
                public String[][] getPlaceholders(int position, @NotNull Nation nation) {
                    return buildRows(this, nation, position, String.valueOf(nation.getChunksAmount()));
                }
            };

            new LeaderboardSorting<Nation>(nationContext, "members") {
                @Override
                public int compare(Nation nation1, Nation nation2) {
                    return Integer.compare(nation2.getMembersAmount(), nation1.getMembersAmount());
                }

                @NotNull
                @Override
                public String getEmoji() {
                    return "👥";
                }

                @Override
                public String[] getPlaceholders() {
                    return placeholders();
                }

                @Override
                public String[][] getPlaceholders(int position, @NotNull Nation nation) {
                    return buildRows(this, nation, position, String.valueOf(nation.getMembersAmount()));
                }
            };

            if (LevelManager.nationEnabled) {
                new LeaderboardSorting<Nation>(nationContext, "level") {
                    @Override
                    public int compare(Nation nation1, Nation nation2) {
                        // This uses the same tie-breaking as the land level ordering: position
                        // first, then progress toward the level after nation2's current one.
                        if (nation2.getLevel().getPosition() < nation1.getLevel().getPosition()) return -1;
                        if (nation2.getLevel().getPosition() > nation1.getLevel().getPosition()) return 1;

                        @Nullable Level next = nation2.getLevel().getNext();
                        if (next != null) {
                            return Float.compare(next.getProgress(nation2), next.getProgress(nation1));
                        }

                        return 0;
                    }

                    @Override
                    public String[] getPlaceholders() {
                        return placeholders();
                    }

                    @NotNull
                    @Override
                    public String getEmoji() {
                        return "\uD83D\uDD1F";
                    }

                    @Override
                    public String[][] getPlaceholders(int position, @NotNull Nation nation) {
                        return buildRows(this, nation, position, nation.getLevel().getName());
                    }
                };
            }

            if (config.isEnabled()) {
                // Descending by kill/death ratio. Like the other nation orderings, it is gated by
                // both the nation flag and Config.
                new LeaderboardSorting<Nation>(nationContext, "ratio-kd") {
                    @Override
                    public int compare(Nation nation1, Nation nation2) {
                        return Double.compare(nation2.getStats().getKDRatio(), nation1.getStats().getKDRatio());
                    }

                    @Override
                    public String[] getPlaceholders() {
                        return ratioPlaceholders();
                    }

                    @NotNull
                    @Override
                    public String getEmoji() {
                        return "\uD83D\uDDE1";
                    }

                    @NotNull
                    @Override
                    public String[][] getPlaceholders(int position, Nation nation) {
                        WarStats stats = nation.getStats();
                        return buildRatioRows(this, nation, position, String.valueOf(NumberFormatter.round(stats.getKDRatio())), stats.getKills(), stats.getDeaths());
                    }
                };

                new LeaderboardSorting<Nation>(nationContext, "ratio-wl") {
                    @Override
                    public int compare(Nation nation1, Nation nation2) {
                        return Double.compare(nation2.getStats().getWLRatio(), nation1.getStats().getWLRatio());
                    }

                    @Override
                    public String[] getPlaceholders() {
                        return ratioPlaceholders();
                    }

                    @NotNull
                    @Override
                    public String getEmoji() {
                        return "⚔";
                    }

                    @NotNull
                    @Override
                    public String[][] getPlaceholders(int position, Nation nation) {
                        WarStats stats = nation.getStats();
                        return buildRatioRows(this, nation, position, String.valueOf(NumberFormatter.round(stats.getWLRatio())), stats.getWon(), stats.getLost());
                    }
                };
            }

            // Stored only inside the nations-enabled branch, so the map never holds a nation
            // context otherwise.
            sorters.put(Nation.class, nationContext);
        }
    }

    @Nullable
    public SortedBlockBoard getBoard(Location location) {
        // Searches every context's boards for one whose coordinate matches this server's name, the
        // location's world and its block coordinates. The first match wins, and null means no
        // board at that block. HashMap iteration order is not defined, so if two contexts held a
        // board at the same block, either could be returned.
        for (SortingContextBase<?> each : sorters.values()) {
            for (SortedBlockBoard entry : each.getEntries()) {
                if (entry.getCoordinate().equals(LandsLogger.getInstance().getServerName(), location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ())) {
                    return entry;
                }
            }
        }

        return null;
    }

    @NotNull
    public Collection<SortedBlockBoard> getBoards() {
        // Builds a new list on each call, so callers can change it without touching any context's
        // own entry collection.
        Collection<SortedBlockBoard> results = new ArrayList<>();
        for (SortingContextBase<?> each : sorters.values()) {
            results.addAll(each.getEntries());
        }

        return results;
    }

    @Nullable
    public HologramEntry getHologramAt(Location location) {
        for (SortingContextBase<?> each : sorters.values()) {
            // Each context checks the location itself, and the first non-null hit is returned.
            HologramEntry hologramEntry = each.getHologramAt(location);
            if (hologramEntry != null) {
                return hologramEntry;
            }
        }

        return null;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> SortingContextBase<T> getSorter(Class<T> clazz) {
        // The unchecked cast holds because each key is stored with a context of the same type:
        // Land.class with the land context and Nation.class with the nation context. Any other
        // class gets null.
        return (SortingContextBase<T>) sorters.get(clazz);
    }

    /**
     * The same as {@link #getSorter(Class)}, under the name the list menus use.
     */
    @Nullable
    public <T> SortingContextBase<T> getSorted(Class<T> clazz) {
        return getSorter(clazz);
    }

    @Nullable
    public SortingContextBase<?> getContext(String id) {
        // The id is normalized, then compared ignoring case against each context's id, which is
        // "land" or "nation" as passed to their constructors above.
        id = ConfigUtil.normalize(id);

        for (SortingContextBase<?> each : sorters.values()) {
            if (each.getId().equalsIgnoreCase(id)) return each;
        }

        return null;
    }

    public Collection<SortingContextBase<?>> getContexts() {
        // HashMap.values() is a live view, not a copy: removing an element through it also removes
        // that context from this task.
        return sorters.values();
    }

    @NotNull
    public JsonObject toJson() {
        // Adds one member per context, named by the context's id and holding that context's own
        // JSON.
        JsonObject data = new JsonObject();

        for (SortingContextBase<?> each : sorters.values()) {
            data.add(each.getId(), each.toJson());
        }

        return data;
    }

    @Override
    public void run() {
        Lands.getPlugin().getDatabase();
        try {
            // On each context, sortAll is called before updateLeaderboards.
            for (SortingContextBase<?> each : sorters.values()) {
                each.sortAll();
                each.updateLeaderboards();
            }

            // The EVAL_TOP stamp records the current time in milliseconds. It is reached only if
            // every context finished without throwing.
            StampType.EVAL_TOP.update(System.currentTimeMillis());
        } catch (Throwable error) {
            // Any Throwable, errors included, is caught and passed to handleError with this
            // message rather than propagated out of run. The stamp is then not updated.
            handleError(error, "Failed to run sort task.");
        }
    }
}
