package me.selsarel.lands.data.database.sql;

import me.selsarel.lands.data.LandsDataManager;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the storage chosen in config.yml and registers what handles its data.
 */
public final class DatabaseFactory {

    /**
     * Holder types handled by the storage's data listener: lands, nations, worlds, players and
     * wars.
     */
    private static final int[] HANDLED_TYPES = {LandsDataManager.TYPE_LAND, LandsDataManager.TYPE_NATION, 2, 3, 4};

    private DatabaseFactory() {
    }

    /**
     * The storage selected by the database settings (see {@link SqlDatabase#createDatabase()}).
     * A legacy storage's reminder to migrate starts in onEnable, since tasks of a plug-in that is
     * not enabled yet are refused.
     */
    @NotNull
    public static LandsDataManager loadLands() {
        return SqlDatabase.createDatabase();
    }

    /**
     * Registers the storage's data listener as the handler of every holder type it saves.
     */
    public static void registerHandlers(@NotNull LandsDataManager database) {
        Object listener = database.getDataListener();

        if (listener == null) {
            return;
        }

        for (int type : HANDLED_TYPES) {
            database.addHandler(type, listener);
        }
    }
}
