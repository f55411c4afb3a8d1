/*
 * Contract for types exposing a non-null target UUID through two getters, one marked deprecated.
 */
package me.selsarel.lands.api.events.internal.plugin;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public interface TargetableEvent {

    @NotNull
    UUID getTargetUID();

    @Deprecated
    @NotNull
    UUID getTargetUUID();
}
