package me.selsarel.lands.listeners;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.selsarel.lands.Lands;
import me.selsarel.lands.data.LandsDataManager;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the plug-in's event listeners. Every listener made is kept, so that a reload
 * ({@code lands admin reload}) reaches all of them, and each reaches the storage of lands,
 * worlds and players through the fields below.
 */
public abstract class AbstractSignListener {

    private static final List<AbstractSignListener> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * The storage. The listeners were written with different names for it; all of them name this
     * same object.
     */
    protected final LandsDataManager instance;
    protected final LandsDataManager landManager;
    protected final LandsDataManager LandManager;
    protected final LandsDataManager LandsManager;
    protected final LandsDataManager ListenerUtil;
    protected final LandsDataManager LandUtil;
    protected final LandsDataManager LandsApi;

    /**
     * Needs the storage, so a listener is made only after onLoad has opened it. The settings a
     * listener reads are loaded here the first time.
     */
    protected AbstractSignListener() {
        LandsDataManager database = Lands.getPlugin().getDatabase();
        this.instance = database;
        this.landManager = database;
        this.LandManager = database;
        this.LandsManager = database;
        this.ListenerUtil = database;
        this.LandUtil = database;
        this.LandsApi = database;

        LISTENERS.add(this);
        reload();
    }

    /**
     * All listeners made so far, in the order they were made.
     */
    @NotNull
    public static List<AbstractSignListener> getListeners() {
        return Collections.unmodifiableList(LISTENERS);
    }

    /**
     * Reads again the settings this listener keeps; a listener that keeps none does nothing.
     */
    public void reload() {
    }
}
