/*
 * Contract for repeating tasks: timing, error reporting, shutdown hook and stopping.
 */
package me.selsarel.lands.tasks;

import org.jetbrains.annotations.Nullable;

public interface Procedure {

    void onShutdown();

    void handleError(Throwable t, @Nullable String msg);

    long getDelay();

    long getPeriod();

    void stop();
}
