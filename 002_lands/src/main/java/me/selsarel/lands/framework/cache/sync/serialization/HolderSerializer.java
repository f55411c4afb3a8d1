package me.selsarel.lands.framework.cache.sync.serialization;

import me.selsarel.lands.framework.cache.distributed.persist.Persister;
import me.selsarel.lands.framework.persistence.serialize.row.result.ResultRow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The persister of a member holder (a land or a nation).
 */
public abstract class HolderSerializer<T> extends Persister<T> {

    /**
     * Builds the holder from a row.
     */
    @Nullable
    public abstract Object deserialize(@NotNull ResultRow record);

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public T fromResult(@NotNull ResultRow row) {
        return (T) deserialize(row);
    }
}
