package me.selsarel.lands.framework.cache.distributed.persist;

import me.selsarel.lands.framework.persistence.serialize.row.result.ResultRow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads objects of one kind from stored rows, and takes in the state of such an object received
 * from another server.
 */
public abstract class Persister<T> {

    /**
     * The name of the kind of object, used as the key of its entries in the network cache.
     */
    @NotNull
    public abstract String getKey();

    /**
     * Seconds an entry of this kind stays in the network cache.
     */
    public abstract long getExpiry();

    /**
     * Takes in an object received from another server, e.g. by replacing the loaded copy.
     */
    public abstract void save(@NotNull T element);

    /**
     * Builds the object from a stored row; null if the row does not describe a valid object.
     */
    @Nullable
    public abstract T load(@NotNull ResultRow row);

    /**
     * Builds the object from a row of the SQL storage.
     */
    @Nullable
    public T fromResult(@NotNull ResultRow row) {
        return load(row);
    }
}
