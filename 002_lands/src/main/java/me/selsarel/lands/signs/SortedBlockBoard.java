/*
 * Base for boards fixed at a stored block coordinate that display a sorting. Every constructor
 * registers the new board with its context via addEntry, and remove unregisters it. Subclasses
 * call ensureValid at the start of update: an unloaded chunk only skips the update, while an
 * invalid board is removed. toJson writes the location and the sorting id; the JSON constructor
 * reads back only "location" and takes the sorting from the caller.
 */
package me.selsarel.lands.signs;

import com.google.gson.JsonObject;

import me.selsarel.lands.api.framework.blockutil.impl.OfflineBlockCoordinate;
import me.selsarel.lands.api.sorting.Sorting;
import me.selsarel.lands.sorting.SortingContextBase;

import org.bukkit.Location;

public abstract class SortedBlockBoard {
    protected final OfflineBlockCoordinate coordinate;
    protected final Sorting<?> sorting;
    protected final SortingContextBase<?> board;

    public SortingContextBase<?> getBoard() {
        return this.board;
    }

    public Sorting<?> getSorting() {
        return this.sorting;
    }

    public SortedBlockBoard(SortingContextBase<?> board, Sorting<?> type, OfflineBlockCoordinate coordinate) {
        this.coordinate = coordinate;
        this.sorting = type;
        this.board = board;
        // Runs inside the superclass constructor, before subclass fields such as a place are
        // assigned, so the context sees a partly built object.
        board.addEntry(this);
    }

    public SortedBlockBoard(SortingContextBase<?> board, Sorting<?> type, Location location) {
        this(board, type, new OfflineBlockCoordinate(location));
    }

    public SortedBlockBoard(SortingContextBase<?> board, Sorting<?> type, JsonObject jsonObject) {
        this(board, type, OfflineBlockCoordinate.fromJson(jsonObject.getAsJsonObject("location")));
    }

    public void remove() {
        this.board.removeEntry(this);
    }

    public OfflineBlockCoordinate getCoordinate() {
        return this.coordinate;
    }

    public abstract BoardType getType();

    public boolean isValid() {
        // The base check passes whenever the coordinate's world resolves; subclasses add block
        // checks.
        return this.coordinate.getWorld() != null;
    }

    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("location", getCoordinate().toJsonObject());
        jsonObject.addProperty("type", this.sorting.getId());
        return jsonObject;
    }

    public abstract void update();

    protected final boolean ensureValid() {
        // The check is done before isValid so that a board in an unloaded chunk is never removed.
        if (!this.coordinate.isChunkLoaded()) {
            return false;
        }

        if (!isValid()) {
            remove();
            return false;
        }

        return true;
    }

    /**
     * Type of board.
     */
    public enum BoardType {
        SIGN, HOLOGRAM
    }
}
