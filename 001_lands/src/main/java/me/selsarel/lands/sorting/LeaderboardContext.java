/*
 * Groups the sorting modes of one leaderboard kind with the sign and hologram placements that
 * display them. Sortings are stored by id in registration order, and getNext uses that order to
 * cycle through the modes, wrapping from the last back to the first. Placements can be looked up
 * by location, serialized into "signs" and "holograms" arrays, and refreshed through the scheduler
 * at their own location. Subclasses supply formatValue, which turns a ranked value into text.
 */
package me.selsarel.lands.sorting;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import me.selsarel.lands.utils.LandsLog;
import me.selsarel.lands.utils.messages.Messages2;
import me.selsarel.lands.utils.helpers.ColorUtil;
import me.selsarel.lands.api.sorting.Sorting;
import me.selsarel.lands.api.sorting.SortingContext;
import me.selsarel.lands.data.leaderboard.HologramLeaderboard;
import me.selsarel.lands.data.leaderboard.LeaderboardEntry;
import me.selsarel.lands.data.leaderboard.LeaderboardEntry.LeaderboardType;
import me.selsarel.lands.data.leaderboard.SignLeaderboard;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LeaderboardContext<T> implements SortingContext<T> {

    protected final String contextId;
    /**
     * A LinkedHashMap keeps registration order, which getNext depends on to cycle through the
     * modes.
     */
    private final Map<String, Sorting<T>> sortings = new LinkedHashMap<>();
    /**
     * As a list, this may hold the same entry twice, and removePlacement removes only one
     * occurrence.
     */
    private final Collection<LeaderboardEntry> placements = new ArrayList<>();

    public LeaderboardContext(String id) {
        this.contextId = id;
    }

    public final void addPlacement(LeaderboardEntry t) {
        this.placements.add(t);
    }

    @Override
    public final void addSorting(@NotNull Sorting<T> sorting) {
        Objects.requireNonNull(sorting, "sorting must not be null");

        // A duplicate id throws an exception instead of replacing the sorting already registered.
        if (this.sortings.containsKey(sorting.getId())) {
            throw new IllegalStateException("Sorting already registered: " + sorting.getId());
        }

        this.sortings.put(sorting.getId(), sorting);
    }

    @Nullable
    public HologramLeaderboard getHologramAt(Location l) {
        for (LeaderboardEntry lb : this.placements) {
            if (lb.getType() == LeaderboardType.HOLOGRAM) {
                // check if hologram is within 3.5 blocks of the location
                if (Objects.equals(l.getWorld(), lb.getLocation().getWorld()) && l.distance(lb.getLocation().toLocation()) <= 3.5) {
                    return (HologramLeaderboard) lb;
                }
            }
        }

        return null;
    }

    @Override
    @NotNull
    public final String getId() {
        return this.contextId;
    }

    public final Collection<LeaderboardEntry> getPlacements() {
        return this.placements;
    }

    @Override
    @NotNull
    public Sorting<T> getNext(@Nullable Sorting<T> current) {
        if (this.sortings.isEmpty()) {
            throw new IllegalStateException("Sorting context has no sorting modes.");
        }

        Iterator<Sorting<T>> it = this.sortings.values().iterator();

        // A null current starts the cycle at the first registered sorting.
        if (current == null) {
            return it.next();
        }

        boolean find = false;

        while (it.hasNext()) {
            Sorting<T> value = it.next();

            if (find) {
                return value;
            }

            // Once current is found, the next element is returned. If current is last or not
            // registered, the loop ends and the method wraps to the first. For example, with modes
            // A, B and C, current C and an unknown mode both give A.
            if (value.equals(current)) {
                find = true;
            }
        }

        // wrap around
        return this.sortings.values().iterator().next();
    }

    @Nullable
    public final SignLeaderboard getSignAt(Location l) {
        for (LeaderboardEntry lb : this.placements) {
            if (lb.getType() == LeaderboardType.SIGN) {
                // A sign matches only on the exact world and block coordinates, with no distance
                // tolerance.
                if (lb.getLocation().isAt(l.getWorld(), l.getBlockX(), l.getBlockY(), l.getBlockZ())) {
                    return (SignLeaderboard) lb;
                }
            }
        }

        return null;
    }

    @Nullable
    public final Sorting<T> getSorting(String id) {
        // The lookup key is normalized, while addSorting stores the raw getId, so a sorting is
        // found only when its id already equals the normalized form.
        return this.sortings.get(ColorUtil.normalize(id));
    }

    @Override
    @NotNull
    public final Collection<Sorting<T>> getSortings() {
        return this.sortings.values();
    }

    public final JsonObject toJson() {
        JsonArray signs = new JsonArray();
        JsonArray holograms = new JsonArray();

        for (LeaderboardEntry entry : this.placements) {
            // Any entry that is not a SignLeaderboard is written to the holograms array.
            if (entry instanceof SignLeaderboard) {
                signs.add(entry.toJson());
            } else {
                holograms.add(entry.toJson());
            }
        }

        // --- output ---
        JsonObject output = new JsonObject();
        output.add("signs", signs);
        output.add("holograms", holograms);

        return output;
    }

    @NotNull
    public final String formatSortingValue(@Nullable Player player, @NotNull String translation, Sorting<T> ranking, int position) {
        // A null value means there is no entry at that position, and the "value.none" message is
        // shown instead.
        @Nullable T value = ranking.get(position);
        return value == null ? Messages2.getMessages(player).getString("value.none") : formatValue(translation, value);
    }

    @NotNull
    public abstract String formatValue(@NotNull String translation, @NotNull T value);

    public final void removePlacement(LeaderboardEntry t) {
        this.placements.remove(t);
    }

    public final void sortAll() {
        this.sortings.values().forEach(Sorting::sort);
    }

    public final void updateLeaderboards() {
        // copy this.placements
        for (LeaderboardEntry lb : new ArrayList<>(this.placements)) {
            try {
                // The catch covers only the scheduling call. The update itself runs later as a
                // task, and a failure for one entry is logged while the loop continues.
                LandsLog.getScheduler().runTaskAtLocation(lb.getLocation().toLocation(), lb::update);
            } catch (Throwable exception) {
                LandsLog.error("Failed to update top lands leaderboard: " + lb.toString(), exception);
            }
        }
    }
}
