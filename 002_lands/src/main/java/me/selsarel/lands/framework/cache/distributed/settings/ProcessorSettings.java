package me.selsarel.lands.framework.cache.distributed.settings;

/**
 * How the messages received from other servers are worked off.
 */
public class ProcessorSettings {

    /** The most received messages that wait to be handled; more are dropped with a warning. */
    public final int queueSize;

    public ProcessorSettings(int queueSize) {
        this.queueSize = Math.max(1, queueSize);
    }
}
