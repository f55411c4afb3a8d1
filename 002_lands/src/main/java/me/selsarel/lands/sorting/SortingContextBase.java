/*
 * Manages one leaderboard context: an ordered registry of sort modes keyed by id, plus the signs
 * and holograms placed for it. Value replacements, removals and sorting are passed to every
 * registered mode. getNext cycles through the modes in registration order. updateLeaderboards
 * schedules each board's update at its own location, and toJson splits the boards into signs and
 * holograms for saving. A sign is found by exact block on this server, and a hologram by distance
 * within the same world.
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

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.api.framework.utils.Checks;
import me.selsarel.lands.api.sorting.Sorting;
import me.selsarel.lands.api.sorting.SortingContext;
import me.selsarel.lands.signs.HologramEntry;
import me.selsarel.lands.signs.LeaderboardSign;
import me.selsarel.lands.signs.SortedBlockBoard;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SortingContextBase<T> implements SortingContext<T> {

    /**
     * Insertion order matters, because getNext and its wrap-around to the first mode both depend
     * on it.
     */
    private final Map<String, Sorting<T>> sortings = new LinkedHashMap<>();
    /**
     * A plain list that allows duplicates; removeEntry removes only the first equal element.
     */
    private final Collection<SortedBlockBoard> entries = new ArrayList<>();
    protected final String contextId;

    public SortingContextBase(String contextId) {
        this.contextId = contextId;
    }

    public final void addEntry(SortedBlockBoard entry) {
        this.entries.add(entry);
    }

    @Override
    public final void addSorting(@NotNull Sorting<T> sorting) {
        Objects.requireNonNull(sorting, "sorting must not be null");

        // A duplicate id is rejected instead of silently replacing the earlier mode.
        if (this.sortings.containsKey(sorting.getId())) {
            throw new IllegalStateException("Sorting already registered: " + sorting.getId());
        }

        this.sortings.put(sorting.getId(), sorting);
    }

    public void replaceValue(T oldValue, T newValue) {
        this.getSortings().forEach(sorting -> sorting.replace(oldValue, newValue));
    }

    public void removeValue(T value) {
        this.getSortings().forEach(sorting -> sorting.remove(value));
    }

    /**
     * Returns hologram if within radius of 3.5 blocks around location.
     *
     * @param location location to check
     * @return hologram or null
     */
    @Nullable
    public HologramEntry getHologramAt(Location location) {
        for (SortedBlockBoard entry : entries) {
            // Worlds are compared first, because Bukkit's Location.distance throws
            // IllegalArgumentException for locations in different worlds.
            if (entry.getType() != SortedBlockBoard.BoardType.HOLOGRAM || !Objects.equals(location.getWorld(), entry.getCoordinate().getWorld())) {
                continue;
            }

            Location holoLoc = entry.getCoordinate().toLocation();
            if (holoLoc == null) {
                continue;
            }

            double distance = location.distance(holoLoc);
            // The first hologram in list order that lies within 3.5 blocks wins, not the nearest
            // one. With holograms at 3.0 and 1.0 blocks, the 3.0 one is returned if it was added
            // first.
            if (distance <= 3.5D) {
                // This cast relies on HOLOGRAM-type boards being HologramEntry instances.
                return (HologramEntry) entry;
            }
        }

        return null;
    }

    @Override
    @NotNull
    public final String getId() {
        return this.contextId;
    }

    public final Collection<SortedBlockBoard> getEntries() {
        return this.entries;
    }

    @Override
    @NotNull
    public Sorting<T> getNext(@Nullable Sorting<T> sorting) {
        if (this.sortings.isEmpty()) {
            throw new IllegalStateException("Sorting context has no sorting modes.");
        }

        Iterator<Sorting<T>> it = this.sortings.values().iterator();
        if (sorting == null) {
            // A null argument starts the cycle at the first registered mode.
            return it.next();
        }

        boolean useNext = false;
        while (it.hasNext()) {
            final Sorting<T> next = it.next();
            if (useNext) {
                return next;
            }

            // With modes A, B, C, getNext(B) returns C. getNext(C) leaves the loop and falls
            // through to A, and so does a mode that was never registered.
            if (next.equals(sorting)) {
                useNext = true;
            }
        }

        // wraps around to the first sorting
        return this.sortings.values().iterator().next();
    }

    @Nullable
    public final LeaderboardSign getSignAt(Location location) {
        for (SortedBlockBoard entry : entries) {
            if (entry.getType() != SortedBlockBoard.BoardType.SIGN) {
                continue;
            }

            // A match needs this server's name, the same world and the exact block coordinates.
            if (!entry.getCoordinate().equals(LandsLogger.getServer().getServerName(), location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ())) {
                continue;
            }

            return (LeaderboardSign) entry;
        }

        return null;
    }

    @Override
    @Nullable
    public final Sorting<T> getSortingModeById(@NotNull String id) {
        // The id is normalized before lookup, so only modes whose registered id already equals the
        // normalized form can be found.
        return this.sortings.get(ConfigUtil.normalize(Checks.requireNonNull(id, "id")));
    }

    @Override
    @NotNull
    public final Collection<Sorting<T>> getSortings() {
        // Returns the map's live values view, not a copy.
        return this.sortings.values();
    }

    public final JsonObject toJson() {
        JsonArray arraySigns = new JsonArray();
        JsonArray arrayHolograms = new JsonArray();

        for (SortedBlockBoard entry : entries) {
            // Any board that is not a LeaderboardSign is saved under "holograms".
            if (entry instanceof LeaderboardSign) {
                arraySigns.add(entry.toJson());
            } else {
                arrayHolograms.add(entry.toJson());
            }
        }

        JsonObject json = new JsonObject();
        json.add("signs", arraySigns);
        json.add("holograms", arrayHolograms);

        return json;
    }

    /**
     * @return Returns main entry line.
     */
    @NotNull
    public final String getEntryLine(@Nullable Player player, @NotNull String message, Sorting<T> sorting, int number) {
        // The position goes straight to sorting.get. When nothing is ranked there, the player's
        // "value.none" message is shown instead.
        @Nullable final T entry = sorting.get(number);
        if (entry == null) {
            return Messages.getMessages(player).getString("value.none");
        }

        return formatEntry(message, entry);
    }

    @NotNull
    public abstract String formatEntry(@NotNull String message, @NotNull T entry);

    public final void removeEntry(SortedBlockBoard entry) {
        this.entries.remove(entry);
    }

    public final void sortAll() {
        this.sortings.values().forEach(Sorting::sort);
    }

    public final void updateLeaderboards() {
        // Iterates a snapshot, so the entries list can change during the loop without a
        // ConcurrentModificationException.
        for (SortedBlockBoard entry : new ArrayList<>(this.entries)) {
            Location loc = entry.getCoordinate().toLocation();
            if (loc == null) {
                continue;
            }

            try {
                // A failure while handing one board to the scheduler is logged, and the loop
                // continues with the remaining boards.
                LandsLogger.getScheduler().runTaskAtLocation(loc, entry::update);
            } catch (Throwable throwable) {
                LandsLogger.error("Failed to update top lands leaderboard: " + entry.toString(), throwable);
            }
        }
    }
}
