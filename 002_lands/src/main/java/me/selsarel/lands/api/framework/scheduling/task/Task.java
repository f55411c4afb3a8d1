package me.selsarel.lands.api.framework.scheduling.task;

/**
 * A task handed to the scheduler, which can be stopped before it runs (again).
 */
public interface Task {

    void cancel();
}
