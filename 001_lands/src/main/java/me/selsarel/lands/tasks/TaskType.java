/*
 * Integer codes for synchronous (0) and asynchronous (1) tasks.
 */
package me.selsarel.lands.tasks;

public class TaskType {

    public static final int SYNC = 0;
    public static final int ASYNC = 1;

}
