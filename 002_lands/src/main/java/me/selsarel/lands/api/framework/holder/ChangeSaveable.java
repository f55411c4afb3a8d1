package me.selsarel.lands.api.framework.holder;

import java.util.concurrent.CompletableFuture;

/**
 * A stored object that notes its own changes, so that the change saver writes them some time
 * after they were made.
 */
public interface ChangeSaveable extends Changeable {

    /**
     * Notes that the object has changed, so that it is saved soon.
     */
    void setSaveChange();

    /**
     * Whether there are changes that have not been saved yet.
     */
    boolean hasSaveChange();

    /**
     * When the object was last saved, in milliseconds since the epoch.
     */
    long getLastChangeSave();

    /**
     * Notes that the object was saved just now.
     */
    void setChangeSaveTime();

    /**
     * Orders objects for saving when not all can be saved at once; lower comes first.
     */
    int compareToSave(ChangeSaveable other);

    /**
     * Whether the object still exists; one that does not is not saved.
     */
    boolean exists();

    /**
     * Whether the object has to be saved when the server stops, even without noted changes.
     */
    boolean forceSaveOnShutdown();

    /**
     * Removes the object from storage.
     */
    CompletableFuture<Void> delete();
}
