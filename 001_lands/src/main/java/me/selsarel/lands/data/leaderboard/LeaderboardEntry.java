/*
 * Base for a leaderboard display tied to a saved world position. It holds that position, the
 * sorting that supplies ranked data, and the context that owns it. Each constructor registers the
 * new entry with the context, and remove unregisters it. Subclasses supply the type and the update
 * logic. checkValid lets an update skip positions whose chunks are unloaded and drop entries whose
 * position no longer resolves, while toJson writes the position and the sorting id for subclasses
 * to extend.
 */
package me.selsarel.lands.data.leaderboard;

import com.google.gson.JsonObject;

import me.selsarel.lands.api.sorting.Sorting;
import me.selsarel.lands.core.location.SavedLocation;
import me.selsarel.lands.sorting.LeaderboardContext;

import org.bukkit.Location;

public abstract class LeaderboardEntry {

    protected final SavedLocation location;
    protected final Sorting<?> sorting;
    protected final LeaderboardContext<?> host;

    public LeaderboardContext<?> getHost() {
        return host;
    }

    public Sorting<?> getSorting() {
        return sorting;
    }

    /**
     * Registers with host from inside the constructor, so host sees the entry before subclass
     * constructors set their own fields; SignLeaderboard's place is still 0 at that moment.
     */
    public LeaderboardEntry(final LeaderboardContext<?> host, final Sorting<?> sorting, final SavedLocation savedLocation) {
        this.location = savedLocation;
        this.sorting = sorting;
        this.host = host;
        host.addPlacement(this);
    }

    public LeaderboardEntry(final LeaderboardContext<?> host, final Sorting<?> sorting, final Location location) {
        this(host, sorting, new SavedLocation(location));
    }

    /**
     * Reads the position from the nested "location" object, the same shape toJson writes.
     */
    public LeaderboardEntry(final LeaderboardContext<?> host, final Sorting<?> sorting, final JsonObject json) {
        this(host, sorting, SavedLocation.fromJson(json.getAsJsonObject("location")));
    }

    public void remove() {
        this.host.removePlacement(this);
    }

    public SavedLocation getLocation() {
        return this.location;
    }

    public abstract LeaderboardType getType();

    /**
     * Valid only while the saved position carries a ulid; subclasses add block checks on top of
     * this.
     */
    public boolean isValid() {
        return (this.location.getUlid() != null);
    }

    public JsonObject toJson() {
        final JsonObject json = new JsonObject();
        json.add("location", getLocation().toJson());
        // The sorting id is stored under "type", not the value of getType.
        json.addProperty("type", this.sorting.getId());
        return json;
    }


    public abstract void update();

    /**
     * Order matters: an unloaded chunk returns false without removal, so an entry is not dropped
     * just because its area is unloaded. Only a loaded but invalid entry is removed from host.
     */
    protected final boolean checkValid() {
        if (!this.location.isChunkLoaded()) {
            return false;
        }

        if (!this.isValid()) {
            this.remove();
            return false;
        }

        return true;
    }

    public enum LeaderboardType {

        SIGN,
        HOLOGRAM;
    }
}
