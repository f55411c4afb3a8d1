package me.selsarel.lands.framework.database.handler;

import me.selsarel.lands.framework.database.AbstractDatabase;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the life cycle of a storage: it is told when the storage has been closed, so it can
 * release what it holds for it.
 */
public interface Handler {

    void onClose(@NotNull AbstractDatabase database);
}
